#!/usr/bin/env bash
# Unpacks the AndroidX and Material AARs that Maven copied into target/aar, puts their classes on the
# class path (androidx.test monitor on the test class path) and links the app's resources with theirs
# into R (target/generated-sources/r) and the resource package target/app.ap_ with Debian's aapt.
set -euo pipefail
t=target
res=()
pkgs=()
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-fix/res/values"
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -q -o "$aar" -d "$d"
  out=$t/classes
  [ "${d##*/}" = monitor ] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt v1 refuses a format on framework attributes (constraintlayout) ...
find "$t/aar/constraintlayout/res" -name '*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
# ... and ids that material's time-picker layouts use before they declare them.
cat > "$t/aar-fix/res/values/ids.xml" <<'XML'
<resources>
    <item type="id" name="material_clock_period_am_button"/>
    <item type="id" name="material_timepicker_ok_button"/>
</resources>
XML

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t/aar-fix/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
