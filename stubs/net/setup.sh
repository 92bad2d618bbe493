#!/usr/bin/env bash
# Stand-in for the internet, setup: makes (once) in /var/tmp/fpsmanager-net/, one folder per machine
# that every checkout and the running stand-in share, so whichever stand-in answers is trusted:
#   hosts     - every host name the app calls, mapped to 127.0.0.1 where the HTTPS stand-in
#               answers (the JVM reads it through -Djdk.net.hosts.file, the DNS stand-in answers
#               A queries from it), plus the game's own servers on documentation addresses
#               (203.0.113.0/24, 198.51.100.0/24: never routed, nothing connects to them here)
#   server.p12 / server.pem - the HTTPS stand-in's key and certificate for those names (keytool)
#   trust.jks - Java trust store holding that certificate (-Djavax.net.ssl.trustStore)
# The names come from the app's sources (grep https:// and host names in SpeedEngine, SpeedPage,
# core/GeoIp, modules/DownloadModule); server-<id> are the speed-test server list's ids.
set -e
cd "$(dirname "$0")"
G=/var/tmp/fpsmanager-net
mkdir -p $G
NAMES="speed.cloudflare.com cp.cloudflare.com www.gstatic.com cachefly.cachefly.net
 fsn1-speed.hetzner.com proof.ovh.net www.speedtest.net fast.com api.fast.com
 ipv4-c001-cai001-ix.1.oca.nflxvideo.net ipv4-c002-dxb001-ix.1.oca.nflxvideo.net
 ipv4-c003-fra001-ix.1.oca.nflxvideo.net
 one.one.one.one www.google.com www.youtube.com www.facebook.com www.tiktok.com www.fastly.com
 www.pubgmobile.com cdn.cloudflare.steamstatic.com www.snapchat.com ipwho.is patch-server.example
 license.example"
for id in 21001 21002 21003 21004 21005 21006 21007 21008; do NAMES="$NAMES server-$id.prod.hosts.ooklaserver.net"; done
for r in me-central-1 eu-south-1 eu-central-1 eu-west-1 eu-north-1 ap-south-1 af-south-1 ap-southeast-1 us-east-1; do
  NAMES="$NAMES dynamodb.$r.amazonaws.com"; done
have=yes; for n in $NAMES; do grep -qx "127.0.0.1 $n" $G/hosts 2>/dev/null || have=; done
[ -n "$have" ] && [ -s $G/trust.jks ] && [ -s $G/server.pem ] && exit 0
{
  echo "# made by stubs/net/setup.sh"
  echo "127.0.0.1 localhost $(hostname)"
  for n in $NAMES; do echo "127.0.0.1 $n"; done
  echo "# the game's servers (documentation ranges)"
  echo "203.0.113.10 match-eu1.igamecj.com"
  echo "203.0.113.20 gs-eu2.igamecj.com"
  echo "198.51.100.7 lobby-eu.pubgmobile.com"
} > $G/hosts.tmp
SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
rm -f $G/server.p12 $G/trust.jks
keytool -genkeypair -alias net -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=internet stand-in" \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore $G/server.p12 -storepass standin -keypass standin >/dev/null 2>&1
keytool -exportcert -alias net -keystore $G/server.p12 -storepass standin -rfc -file $G/server.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias net -file $G/server.crt -storetype JKS -keystore $G/trust.jks -storepass standin >/dev/null 2>&1
openssl pkcs12 -in $G/server.p12 -passin pass:standin -nodes -out $G/server.pem 2>/dev/null
mv $G/hosts.tmp $G/hosts
