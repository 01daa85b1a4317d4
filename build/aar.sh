#!/bin/sh
# Unpacks the AARs that Maven copied: classes onto the class path, resources to aapt, which makes R for the app and each AAR.
set -e
t=$1; rm -rf $t/aar; mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for a in $t/aar-files/*/*.aar; do
  d=$t/aar/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $a)
  case $a in */test/*) c=$t/test-classes ;; *) c=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $c && jar xf $j); done
  [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} + && res="$res -S $d/res"
  [ -s $d/R.txt ] && pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -I $2 \
  --extra-packages ${pk#:} -J $t/generated-sources/r -F $t/app-resources.ap_
