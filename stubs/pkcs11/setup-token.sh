#!/bin/bash
# Stand-in: replaces the PKCS#11 token of a card vendor: sets up a softhsm2 token with an RSA key and
# its certificate, for the JDK's SunPKCS11 provider.
# Usage: setup-token.sh [DIR] (default: target/softhsm in the project). Writes DIR/softhsm2.conf (the
# token store DIR/tokens) and DIR/pkcs11.cfg (SunPKCS11 configuration with module and slot). A JVM that
# opens the token needs SOFTHSM2_CONF=DIR/softhsm2.conf in its environment. Runs again without harm:
# an existing token is kept.
set -euo pipefail

dir=$(realpath -m "${1:-$(dirname "$0")/../../target/softhsm}")
module=/usr/lib/softhsm/libsofthsm2.so
label=SecAuthenticator
pin=123456
so_pin=12345678
export SOFTHSM2_CONF=$dir/softhsm2.conf

mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" >"$SOFTHSM2_CONF"

# the slot of the token with our label (softhsm2 numbers it when the token is set up)
slot() {
  softhsm2-util --show-slots | awk -v l="$label" '/^Slot /{s=$2} $1=="Label:" && $2==l{print s; exit}'
}

if [ -z "$(slot)" ]; then
  softhsm2-util --init-token --free --label "$label" --so-pin "$so_pin" --pin "$pin" >/dev/null
fi
printf 'name = SoftHSM\nlibrary = %s\nslot = %s\n' "$module" "$(slot)" >"$dir/pkcs11.cfg"
token=(-keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerarg "$dir/pkcs11.cfg" -storepass "$pin")
if ! keytool -list "${token[@]}" 2>/dev/null | grep -q PrivateKeyEntry; then
  # key and self-signed certificate made by keytool, then copied onto the token through SunPKCS11
  rm -f "$dir/key.p12"
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias card -dname "CN=Token Holder" -validity 365 \
    -storetype PKCS12 -keystore "$dir/key.p12" -storepass "$pin" 2>/dev/null
  out=$(keytool -importkeystore -srckeystore "$dir/key.p12" -srcstoretype PKCS12 -srcstorepass "$pin" \
    -destkeystore NONE -deststoretype PKCS11 -addprovider SunPKCS11 -providerarg "$dir/pkcs11.cfg" \
    -deststorepass "$pin" -noprompt 2>&1) || { echo "$out" >&2; exit 1; }
fi

echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
echo "module=$module"
echo "slot=$(slot)"
echo "pin=$pin"
echo "sunpkcs11.config=$dir/pkcs11.cfg"
