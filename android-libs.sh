#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches the AndroidX libraries listed in android-libs.txt,
# unpacks their classes into target/classes, links the app's manifest with their resources through aapt,
# compiles the R classes and tells Robolectric where the linked apk is. Usage: bash android-libs.sh MVN
set -euo pipefail
T=$PWD/target; L=$T/libs; A=$T/aar
[ -f $T/app.ap_ ] && [ $T/app.ap_ -nt src/main/AndroidManifest.xml ] && [ $T/app.ap_ -nt android-libs.txt ] && exit 0
rm -rf $L $A $T/r; mkdir -p $L $A $T/r $T/classes $T/test-classes/com/android/tools
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libs.txt
  echo '</dependencies></project>'; } > $T/libs-pom.xml
"$1" -B -q -f $T/libs-pom.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=$L
unpack() { unzip -qo "$1" -x 'module-info.class' 'META-INF/versions/*' -d $T/classes; }
for f in $L/*.jar; do unpack $f; done
S=(); P=()
for f in $L/*.aar; do
  d=$A/$(basename $f .aar); unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unpack $d/classes.jar
  for j in $d/libs/*.jar; do [ -f "$j" ] && unpack $j; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
    S+=(-S $d/res)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
javac -nowarn -d $T/classes $(find $T/r -name R.java)
echo "android_resource_apk=$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
