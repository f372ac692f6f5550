#!/bin/sh
# Puts the Android libraries that Maven copied to target/aar on the class path: the classes of each AAR
# go into target/classes, with its R class written from its R.txt (Maven has no archiver for AARs, and
# Debian's aapt cannot read their resources).
set -e
target=$1
out=$target/classes
work=$target/aar-work
rm -rf "$work"
mkdir -p "$out" "$work/src"
id=$((0x7f000000))
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir" || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    mkdir -p "$work/src/$name"
    # Each int entry gets its own id; styleable arrays and indexes stay as R.txt gives them.
    sort -s -k2,2 "$dir/R.txt" | awk -v pkg="$pkg" -v id="$id" '
        BEGIN { print "package " pkg ";"; print "public final class R {" }
        $2 != type {
            if (type != "") print "  }"
            type = $2
            print "  public static final class " type " {"
        }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";"; next }
        type == "styleable" { print "    public static final int " $3 " = " $4 ";"; next }
        { printf "    public static final int %s = 0x%x;\n", $3, id++ }
        END { if (type != "") print "  }"; print "}" }' > "$work/src/$name/R.java"
    id=$((id + 0x10000))
done
javac -nowarn -d "$out" $(find "$work/src" -name R.java)
