#!/usr/bin/env bash
# Makes the test keys once; the results are committed. Run from stubs/keys.
#   signer.p12    the stand-in server's signing key and certificate chain (alias "signer")
#   ca.cer        the test CA certificate that a host trusts
#   other-ca.cer  a CA certificate that issued nothing here, for the untrusted case in the tests
# The CA private keys are not kept.
set -euo pipefail
pass=changeit
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=SWIP Test CA" \
    -ext bc:c -keystore "$tmp/ca.p12" -storepass $pass
keytool -genkeypair -alias other -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Other Test CA" \
    -ext bc:c -keystore "$tmp/other.p12" -storepass $pass
keytool -genkeypair -alias signer -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=TelleTix Worldwide Test Signer" -keystore signer.p12 -storepass $pass
keytool -certreq -alias signer -keystore signer.p12 -storepass $pass \
    | keytool -gencert -alias ca -keystore "$tmp/ca.p12" -storepass $pass -validity 36500 \
        -ext ku:c=digitalSignature -rfc > "$tmp/signer.pem"
keytool -exportcert -alias ca -keystore "$tmp/ca.p12" -storepass $pass -file ca.cer
keytool -exportcert -alias other -keystore "$tmp/other.p12" -storepass $pass -file other-ca.cer
keytool -importcert -alias ca -file ca.cer -keystore signer.p12 -storepass $pass -noprompt
keytool -importcert -alias signer -file "$tmp/signer.pem" -keystore signer.p12 -storepass $pass
