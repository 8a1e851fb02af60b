#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it; it can also be run by hand after one
# `mvn initialize`, which writes the class path files under target/).
#   main: unzip the libraries' AARs, link resources with aapt (R for the app and each library),
#         compile Kotlin (with the Kotlin Android Extensions plugin) and Java into target/classes
#   test: compile the tests and stubs/ servers and host into target/test-classes and write
#         Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
pkg=com.jalnotro.loveplace

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }

unzip_aars() {
  # Every AAR of the given class path file is unpacked once under target/aar/<name>.
  local aar dir
  for aar in $(split "$1" | grep '\.aar$' || true); do
    dir="$t/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    echo "$dir"
  done
}

jars_of() { local d; for d in "$@"; do ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true; done; }

kotlinc() {
  local out=$1 cp=$2; shift 2
  mkdir -p "$out"
  java -XX:TieredStopAtLevel=1 -XX:ReservedCodeCacheSize=512m -Xmx2g -cp "$(cat "$t/cp-kotlinc.txt")" \
    org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check -nowarn \
    -Xnullability-annotations=@android.annotation:warn -Xnullability-annotations=@io.reactivex.annotations:warn \
    -Xnullability-annotations=@androidx.annotation:warn \
    -Xplugin="$(tr ':' '\n' < "$t/cp-kotlinc.txt" | grep kotlin-android-extensions-)" \
    -P "plugin:org.jetbrains.kotlin.android:package=$pkg" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res" \
    -cp "$cp" -d "$out" "$@"
}

javac_dirs() {
  local out=$1 cp=$2; shift 2
  local files
  files=$(find "$@" -name '*.java' 2>/dev/null || true)
  [ -z "$files" ] && return 0
  javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xlint:-options -proc:none -cp "$out:$cp" -d "$out" $files
}

main_cp() { echo "$(split "$t/cp-main.txt" | grep -v '\.aar$' | paste -sd:):$(tr ',' ':' < "$t/cp-aar.txt"):$(cat "$t/cp-provided.txt")"; }

prepare() {
  # Jars of every AAR, main and test, for the compilers and surefire.
  mkdir -p "$t/aar"
  jars_of $(unzip_aars "$t/cp-main.txt") $(unzip_aars "$t/cp-test.txt") | sort -u | paste -sd, | tr -d '\n' > "$t/cp-aar.txt"
}

link_resources() {
  # The app's resources first (they win), then each library's; R for every library package.
  local gen=$1 apk=$2 res_args=() extra=(com.jalnotro.lovewebservices) d p
  for d in $(unzip_aars "$t/cp-main.txt"); do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && extra+=("$p")
    fi
  done
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$apk"
}

main() {
  prepare
  link_resources "$t/generated-sources/r" "$t/app.ap_"
  rm -rf "$t/classes"
  kotlinc "$t/classes" "$(main_cp)" src/main/java stubs/android "$t/generated-sources/r"
  javac_dirs "$t/classes" "$(main_cp)" src/main/java stubs/android "$t/generated-sources/r"
}

test() {
  # Robolectric's test-parameter-injector (built with a newer Kotlin) stops kotlinc 1.7.
  local cp d dirs=()
  cp="$t/classes:$(split "$t/cp-test.txt" | grep -v '\.aar$' | grep -v test-parameter-injector | paste -sd:):$(tr ',' ':' < "$t/cp-aar.txt")"
  rm -rf "$t/test-classes"
  for d in src/test/kotlin stubs/backend stubs/nominatim stubs/host; do [ -d "$d" ] && dirs+=("$d"); done
  kotlinc "$t/test-classes" "$cp" "${dirs[@]}"
  javac_dirs "$t/test-classes" "$cp" "${dirs[@]}"
  if [ -d src/test/resources ]; then cp -r src/test/resources/. "$t/test-classes/"; fi
  mkdir -p "$t/test-classes/com/android/tools"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=$pkg
PROPS
}

# For working on one part alone (after `mvn initialize` and `build/android.sh prepare`):
#   check OUT DIR...  compiles the given source folders against the app's class path into OUT;
#   res_check         links the resources into /tmp/res-check.
check() { local out=$1; shift; kotlinc "$out" "$(main_cp)" "$@"; javac_dirs "$out" "$(main_cp)" "$@"; }
res_check() { link_resources /tmp/res-check /tmp/res-check/app.ap_; }

"$@"
