#!/usr/bin/env bash
# Makes the files that the stand-ins and a trial run need (nothing here is the real product's):
#   <dir>/root_cert.pem, <dir>/keys.jks  what the program reads in its working directory
#   <dir>/Updates.jar                    the shipped files for the offline fallback (bundle 3.0)
#   stubs/work/pole.jks                  the pole stand-in's key, signed by root_cert.pem
#   stubs/work/pole.properties, pole.log the pole's properties and event log
#   stubs/work/updates/                  the update server stand-in's folder (bundle 3.1)
# Usage: stubs/make-files.sh [dir, default the current directory]
set -e
dir=$(cd "${1:-.}" && pwd)
work=$(cd "$(dirname "$0")" && pwd)/work
pass=PASSWORD
rm -rf "$work" && mkdir -p "$work/updates"
cd "$work"

# Certificates: a test CA (root_cert.pem), the pole's key signed by it, the program's client key.
keytool -genkeypair -keystore ca.jks -storepass $pass -alias ca -keyalg RSA -dname "CN=Ultra stand-in CA" -ext bc:c -validity 3650
keytool -exportcert -keystore ca.jks -storepass $pass -alias ca -rfc -file "$dir/root_cert.pem"
keytool -genkeypair -keystore pole.jks -storepass $pass -alias pole -keyalg RSA -dname "CN=localhost" -validity 3650
keytool -certreq -keystore pole.jks -storepass $pass -alias pole -file pole.csr
keytool -gencert -keystore ca.jks -storepass $pass -alias ca -infile pole.csr -outfile pole.crt -rfc -validity 3650 \
  -ext san=dns:localhost,ip:127.0.0.1
keytool -importcert -keystore pole.jks -storepass $pass -alias ca -file "$dir/root_cert.pem" -noprompt
keytool -importcert -keystore pole.jks -storepass $pass -alias pole -file pole.crt
rm -f "$dir/keys.jks"
keytool -genkeypair -keystore "$dir/keys.jks" -storepass $pass -alias client -keyalg RSA -dname "CN=Daldanor SMS" -validity 3650

# The pole: properties and a log of recent events (types and values as LogFormatter reads them).
cat > pole.properties <<EOF
name=Ultra stand-in
hostName=ultra-01
serialNumber=UL-000123
macAddress=001A2B3C4D5E
hardwareVersion=437
firmwareVersion=2.4.37
EOF
t=$(( $(date +%s) - 600 ))
printf '%s\n' "$t 01 0264" "$((t + 60)) 15 0100" "$((t + 64)) 00 0305" "$((t + 68)) 15 0000" \
  "$((t + 120)) 0B 0014" "$((t + 180)) 11 0001" "$((t + 240)) 19 012C" "$((t + 300)) 02 0050" > pole.log

# A firmware image: processor id at byte 5, version at byte 24 ending in a zero, whole 512-byte blocks.
image() { # file id version blocks
  mkdir -p "$(dirname "$1")"
  { printf 'ULTRA%s%16s' "$2" ''; printf '%s\0' "$3"; } > "$1"
  truncate -s $(( $4 * 512 )) "$1"
}
bundle() { # ultra main gui: makes Daldanor-Ultra-<ultra>.jar here
  local b=Daldanor-Ultra-$1
  image "$b/main/437/mainboard_application_$2.bin" 437 "$2" 8
  image "$b/gui/001/gui_app_$3.bin" 001 "$3" 4
  image "$b/gui/001/gui_assets_$3.bin" 001 "$3" 16
  jar cf "$b.jar" "$b" && rm -r "$b"
}

# The update server's folder: versions, the bundle, placeholder installer and documents.
cd updates
printf '%s\n' sms=3.1 ultra=3.1 main=2.4.40 gui=1.3.20 beacon=null sensor=null ultraGuide=3.03 smsGuide=1.31 > versions
bundle 3.1 2.4.40 1.3.20
for f in Daldanor-SMS-3.1.exe Daldanor-SMS-3.1.pdf Daldanor-SMS-Guide-1.31.pdf Daldanor-Ultra-3.1.pdf Daldanor-Ultra-Guide-3.03.pdf; do
  echo "placeholder $f" > "$f"
done

# Updates.jar: Updates/Ultra/Daldanor-Ultra-3.0.jar, the versions that Versions.getShipped names.
cd "$work" && mkdir -p shipped/Updates/Ultra shipped/Updates/SMS && cd shipped/Updates/Ultra
bundle 3.0 2.4.37 1.3.18
cd "$work/shipped" && jar cf "$dir/Updates.jar" Updates
cd "$work" && rm -rf shipped ca.jks pole.csr pole.crt
echo "Made $dir/root_cert.pem, $dir/keys.jks, $dir/Updates.jar and $work"
