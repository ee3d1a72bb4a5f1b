#!/usr/bin/env bash
# Puts the classes of every AAR that Maven copied into target/aars onto the class path, writes an
# R class for each AAR from its R.txt (ids of the form 0x7fXXXXXX), and has Debian's aapt compile
# the app's manifest, res and assets into its R class and the resource package Robolectric loads.
# Usage: android-res.sh TARGET_DIR CLASSES_DIR R_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 classes=$2 rdir=$3 framework=$4
mkdir -p "$classes" "$rdir"
n=0
for aar in "$target"/aars/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ -s "$dir/R.txt" ] || continue
  package=$(grep -o 'package="[^"]*' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p "$rdir/${package//.//}"
  awk -v package="$package" -v n="$n" '
    $1 == "int" { n++; fields[$2] = fields[$2] sprintf("    public static final int %s = 0x%x;\n", $3, 2130706432 + n) }
    END {
      print "package " package ";\n\npublic final class R {"
      for (type in fields) print "  public static final class " type " {\n" fields[type] "  }"
      print "}"
    }' "$dir/R.txt" > "$rdir/${package//.//}/R.java"
  n=$((n + 4096))
done
# Debian's framework-res is API 29, so aapt cannot compile the API 33 back opt-in; Robolectric reads
# the manifest itself, not the compiled one.
grep -v 'android:enableOnBackInvokedCallback' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res -A src/main/assets \
  -I "$framework" -J "$rdir" -F "$target/resources.ap_"
