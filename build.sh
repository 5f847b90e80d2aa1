# Runs from mvn (process-sources): AAR classes -> target/classes; library R classes + resource apk (aapt v1); Robolectric test_config.
set -e;cd target;S=;P=;mkdir -p gen test-classes/com/android/tools
for a in dependency/*.aar;do d=${a%.aar};unzip -qo $a -d $d;unzip -qo $d/classes.jar -d classes
[ -d $d/res ]&&S="$S -S $d/res"&&P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml);done
sed -i -e/android:lStar/d -e's/<id name=/<item type="id" name=/' dependency/*/res/values*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen --custom-package gen --extra-packages ${P#:}
javac -d classes $(find gen -name R.java)
printf "android_merged_manifest=$PWD/../src/main/AndroidManifest.xml\nandroid_resource_apk=$PWD/res.apk\n">test-classes/com/android/tools/test_config.properties
