#!/usr/bin/env bash
# Run by the build (exec-maven-plugin). It makes the stand-in race server's key pair, whose
# certificate names both of the app's hosts; the tests take the same file as their trust store.
# Maven puts no AAR on a class path, so it also unpacks each AAR
# that maven-dependency-plugin copied to target/aars: its classes go to target/classes (test-scope
# ones to target/test-classes), and its res/ is compiled with the app's by Debian's aapt into the
# R classes and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
[ -f $t/servidor.p12 ] || keytool -genkeypair -keystore $t/servidor.p12 -storepass carrera -alias carrera \
  -keyalg RSA -validity 36500 -dname CN=carrera.example -ext SAN=dns:carrera.example,dns:api.example,dns:localhost
res=() pkgs=()
for aar in $t/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  clases=$t/classes
  [[ $aar == $t/aars/test/* ]] && clases=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$clases"
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="…"/> in values files
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=fensavo.yagofacil.com.tracking_runner
FIN
