#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied to target/aar on
# the class paths, compiles all resources and assets into target/app.apk with Debian's aapt, writes
# the R classes of the libraries, and tells Robolectric where the apk is.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/android/res/values $t/assets $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo $d/classes.jar -d $out
  [[ $out == $t/classes && -d $d/res ]] || continue
  # aapt v1 rejects the values shorthand <id name="x"/>.
  sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' $d/res/values*/*.xml
  res+=(-S $d/res)
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done

# Debian's framework-res.apk is API 29: a package named android declares the newer framework
# attributes that the AARs use, at their ids.
echo '<manifest package="android"/>' >$t/android/AndroidManifest.xml
attrs=
for a in lStar:0647 windowSplashScreenBackground:062c windowSplashScreenAnimatedIcon:062d \
  windowSplashScreenAnimationDuration:062e windowSplashScreenIconBackgroundColor:0630; do
  attrs+="<attr name=\"${a%:*}\"/><public type=\"attr\" name=\"${a%:*}\" id=\"0x0101${a#*:}\"/>"
done
echo "<resources>$attrs</resources>" >$t/android/res/values/attrs.xml
aapt package -f -x -M $t/android/AndroidManifest.xml -S $t/android/res -F $t/android.apk

# The app's own R.java is in src/main/java, so aapt writes Capacitor's R in its place.
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/android.apk -F $t/app.apk -m -J $t/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2>$t/aapt.log || { cat $t/aapt.log >&2; exit 1; }

cat >$t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.galbezo.engineeringfileviewer
END
