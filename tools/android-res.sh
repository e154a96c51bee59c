#!/bin/sh
# Unpacks aar/apklib deps, compiles resources with Debian's aapt, writes Robolectric's
# test_config.properties. Run by exec-maven-plugin in generate-sources.
# usage: android-res.sh <project.basedir> <project.build.directory> <app package>
set -eu
B=$1 T=$2 PKG=$3
MANIFEST=$B/src/main/AndroidManifest.xml
LIBS=$T/android-libs              # app's aar/apklib (maven-dependency-plugin:copy)
TLIBS=$T/android-test-libs        # Robolectric's own aars, androidx.test (copy-dependencies)
OUT=$T/android
GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
EXTRA=com.actionbarsherlock:com.facebook.android:com.viewpagerindicator:com.handmark.pulltorefresh.library:com.makeramen:uk.co.senab.photoview:at.technikum.mti.fancycoverflow

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/libs" "$GEN" "$T/classes" "$OUT/test-config/com/android/tools" "$OUT/test-classpath"

# Maven never puts type=aar deps on a classpath: unpack their classes.jar for surefire
# (additionalClasspathElement target/android/test-classpath).
for f in "$TLIBS"/*.aar; do
  if [ -f "$f" ]; then
    unzip -q -o -p "$f" classes.jar > "$OUT/tmp.jar"
    unzip -q -o "$OUT/tmp.jar" -d "$OUT/test-classpath"
  fi
done
rm -f "$OUT/tmp.jar"

RES="-S $B/src/main/res"          # app res first = highest priority
for f in "$LIBS"/*.aar "$LIBS"/*.apklib; do
  [ -f "$f" ] || continue
  n=$(basename "$f"); n=${n%.*}; d=$OUT/libs/$n
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  case $f in
    *.aar)  # classes.jar + libs/*.jar unpacked into target/classes (compile + test classpath)
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
      done ;;
    *.apklib)  # src/ is a source root (build-helper); its bundled libs/*.jar are ignored.
      # android-all is the full framework (hidden APIs visible): LinearLayout has a protected
      # hasDividerBeforeChildAt(int) that ViewPagerIndicator's private one can't override.
      v=$d/src/com/viewpagerindicator/IcsLinearLayout.java
      if [ -f "$v" ]; then sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' "$v"; fi ;;
  esac
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" $RES -A "$B/src/main/assets" -I "$FW" \
  -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$EXTRA"
# src/main/java holds the app's Manifest.java: keep aapt's copy out of the build
rm -f "$GEN/com/ralronia/app_29529_32071/Manifest.java"

cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
