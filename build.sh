#!/usr/bin/env bash
# Fetches the AARs that Capacitor needs, links the resources with aapt, then builds and tests with Maven (arguments go to it).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
aars="androidx.activity:activity:1.9.2 androidx.annotation:annotation-experimental:1.4.1 androidx.appcompat:appcompat:1.7.0
androidx.appcompat:appcompat-resources:1.7.0 androidx.arch.core:core-runtime:2.2.0 androidx.coordinatorlayout:coordinatorlayout:1.2.0
androidx.core:core:1.15.0 androidx.core:core-ktx:1.13.0 androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0
androidx.drawerlayout:drawerlayout:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.2.0
androidx.fragment:fragment:1.8.4 androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.0.0
androidx.lifecycle:lifecycle-livedata-core:2.6.1 androidx.lifecycle:lifecycle-process:2.4.1 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1 androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0 androidx.webkit:webkit:1.12.1
org.apache.cordova:framework:10.1.1 androidx.test:monitor:1.8.0"
if [ ! -d target/aar ]; then
  mkdir -p target/aar-fetch
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for a in $aars; do IFS=: read -r g n v <<<"$a"
      echo "<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done; echo '</dependencies></project>'; } > target/aar-fetch/pom.xml
  mvn -q -f target/aar-fetch/pom.xml dependency:copy-dependencies -DoutputDirectory=files
  mkdir -p target/classes target/aar
  for f in target/aar-fetch/files/*.aar; do d=target/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d target/classes; done
    # aapt v1 can't read these two forms
    find "$d" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
  done
fi
res=() pkgs=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets -F target/app.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mvn -ntp test "$@"
