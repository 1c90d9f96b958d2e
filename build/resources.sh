#!/usr/bin/env bash
# Links the app's resources with the AndroidX / Material AARs' into target/resources.apk with aapt2,
# writes the libraries' R classes, puts the AARs' classes on the class path (target/classes) and
# tells Robolectric where the resources are. Called by Maven (exec-maven-plugin) with the
# android-all jar and the aapt2 jar. Debian's aapt can't read these libraries' resources.
set -euo pipefail
androidAll=$1
aapt2Jar=$2
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/tools/bin"

# aapt2 is an x86-64 binary; elsewhere it runs through qemu-user.
unzip -qo "$aapt2Jar" aapt2 -d "$t/tools/bin"
chmod +x "$t/tools/bin/aapt2"
aapt2=("$t/tools/bin/aapt2")
if [ "$(uname -m)" != x86_64 ]; then
  aapt2=(qemu-x86_64 -L /usr/x86_64-linux-gnu -E LD_LIBRARY_PATH=/lib "$t/tools/bin/aapt2")
fi

libs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "${aapt2[@]}" compile --dir "$dir/res" -o "$t/flat/$name.zip"
    libs+=(-R "$t/flat/$name.zip")
  fi
done
"${aapt2[@]}" compile --dir "$top/src/main/res" -o "$t/flat/app.zip"

# --custom-package names a library package, so no second com.alrivia.remoteagent.R is written:
# the hand-written R.java stays, and res/values/public.xml pins its numbers.
"${aapt2[@]}" link -I "$androidAll" --manifest "$top/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${libs[@]}" -R "$t/flat/app.zip" --java "$t/generated-sources/r" --custom-package androidx.core \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.startup:androidx.transition:androidx.viewpager2:com.google.android.material \
  -o "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.alrivia.remoteagent
PROPS
