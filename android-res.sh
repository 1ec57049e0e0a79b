#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied every AAR to target/aar/.
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes, where kotlinc, javac and surefire see them
#  2. ONE aapt run over app + AndroidX res (+ src/main/assets) -> target/resources.ap_ (Robolectric reads
#     it via test_config.properties) and R.java for the app and, via --extra-packages, for every library
#     package (AARs ship no R class). Ids are final constants equal to those in resources.ap_.
#  3. javac the R classes into target/classes
#  R is made for com.smart.webplatform, for com.smart.loadmoney, which BankBizDebugPage imports, and for
#  android.support.v4, whose R.id.title MainFunctionPage reads.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/src && mkdir -p target/src   # the compiled sources: src/main/java and stubs/java, less build-excludes.txt
cp -r src/main/java/. stubs/java/. target/src/
for p in $(grep -v '^#' build-excludes.txt); do (cd target/src && rm -rf $p); done
rm -rf target/test-src && mkdir -p target/test-src   # the test sources: src/test/java and the Robolectric stand-ins
cp -r src/test/java/. stubs/robolectric/. target/test-src/
rm -rf target/classes target/aar-x target/r && mkdir -p target/classes target/aar-x target/r
legacy=() androidx=() pkgs=(com.smart.loadmoney android.support.v4) res=(-S src/main/res) assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar) && unzip -qo "$aar" -d "$d"
  case $aar in */com.android.support.*|*/android.arch.*) legacy+=("$d");; *) androidx+=("$d");; esac
done
for d in "${legacy[@]}" "${androidx[@]}"; do   # AndroidX last: its copy wins for the classes both ship
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for d in "${androidx[@]}"; do [ -d "$d/res" ] && res+=(-S "$d/res"); done   # support libs' res would clash
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -J target/r -m --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac --release 17 -nowarn -d target/classes $(find target/r -name R.java)
# the stand-in for the vendor's native DES libraries that com.smart.jna.IUserDes loads through JNA
mkdir -p target/native
gcc -shared -fPIC -O2 -o target/native/libSmartDes.so stubs/native/smartdes.c
cp target/native/libSmartDes.so target/native/libSmart_Arith.so
rm -rf target/aar   # consumed; copy-dependencies refills it next build, so no stale AAR survives a version change
