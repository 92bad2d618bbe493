# Stand-in for the phone's own storage: sourced by libadb.so and by every command in bin/.
# Sets S to the phone's state folder ($PHONE_STATE, default stubs/device/state), exports it, and
# creates on first use each state file that is missing (files already there are kept).
# Layout: see README.md.
D=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
S=${PHONE_STATE:-$D/state}
export PHONE_STATE=$S

phone_init() {
    mkdir -p /sdcard /data/local/tmp "$S" 2>/dev/null
    # the settings store gets its defaults once, when it is made (a deleted key stays deleted)
    if [ ! -d "$S/settings/system" ]; then
        mkdir -p "$S/settings/system" "$S/settings/secure" "$S/settings/global"
        [ -e "$S/settings/system/peak_refresh_rate" ] || echo 120.0 > "$S/settings/system/peak_refresh_rate"
        [ -e "$S/settings/system/min_refresh_rate" ] || echo 60.0 > "$S/settings/system/min_refresh_rate"
        [ -e "$S/settings/system/show_touches" ] || echo 0 > "$S/settings/system/show_touches"
        [ -e "$S/settings/global/adb_wifi_enabled" ] || echo 1 > "$S/settings/global/adb_wifi_enabled"
    fi
    # the "Pair device with pairing code" dialog: a fresh 6-digit code and two random ports
    [ -e "$S/pair.code" ] || printf '%06d\n' $(( (RANDOM << 15 | RANDOM) % 1000000 )) > "$S/pair.code"
    [ -e "$S/pair.port" ] || echo $(( 37000 + RANDOM % 8000 )) > "$S/pair.port"
    [ -e "$S/connect.port" ] || echo $(( 30000 + RANDOM % 7000 )) > "$S/connect.port"
    # the phone's Wi-Fi address, as its mDNS adverts show it: this machine's own address
    if [ ! -e "$S/ip" ]; then
        local a; a=$(hostname -I 2>/dev/null | tr ' ' '\n' | grep -m1 -E '^[0-9]+(\.[0-9]+){3}$')
        echo "${a:-127.0.0.1}" > "$S/ip"
    fi
    [ -e "$S/props" ] || cat > "$S/props" <<EOF
ro.product.model=SM-S918B
ro.product.manufacturer=samsung
ro.product.brand=samsung
ro.product.device=dm3q
ro.build.version.release=14
ro.build.version.sdk=34
ro.build.fingerprint=samsung/dm3qxxx/dm3q:14/UP1A.231005.007/S918BXXS3BWK5:user/release-keys
ro.serialno=R5CW$(printf '%06X' $(( (RANDOM << 15 | RANDOM) % 16777216 )))
EOF
    [ -e "$S/packages" ] || cat > "$S/packages" <<'EOF'
android 1000 sys
com.android.shell 2000 sys
com.android.settings 1000 sys
com.android.systemui 10035 sys
com.sec.android.app.launcher 10040 sys
com.google.android.youtube 10150
com.whatsapp 10160
com.tencent.ig 10201
com.tormero.fpsmanager 10230
EOF
    [ -e "$S/hz" ] || echo 120 > "$S/hz"
    [ -e "$S/front" ] || : > "$S/front"
}
phone_init

# first line of a state file (empty if missing)
st() { local v=""; [ -e "$S/$1" ] && IFS= read -r v < "$S/$1"; printf '%s' "$v"; }
# is PKG installed?
installed() { grep -q "^$1 " "$S/packages" 2>/dev/null; }
