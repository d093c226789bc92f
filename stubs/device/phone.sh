#!/usr/bin/env bash
# The stand-in phone: runs a command in a private mount namespace that looks like the app's phone.
# /proc/cpuinfo reads as an ARMv7 CPU with neon and vfp, the CPU's top frequency is 1000000 kHz,
# and /mnt/sdcard (the SD card) and /data (with /data/data/com.youku.ui) are fresh, empty tmpfs
# folders. The Robolectric side of the phone is StandInPhone.java beside this file.
# Usage: stubs/device/phone.sh COMMAND [ARG...]   (needs root, for unshare -m)
set -eu
if [ "${STAND_IN_PHONE:-}" != inside ]; then
  mkdir -p /mnt/sdcard /data
  exec env STAND_IN_PHONE=inside unshare -m --propagation private "$0" "$@"
fi
mount -t tmpfs tmpfs /mnt/sdcard
mount -t tmpfs tmpfs /data
mkdir -p /data/data/com.youku.ui
cpuinfo=$(mktemp)
cat > "$cpuinfo" <<'CPU'
Processor	: ARMv7 Processor rev 2 (v7l)
BogoMIPS	: 998.36
Features	: swp half thumb fastmult vfp edsp neon vfpv3
CPU implementer	: 0x41
CPU architecture: 7
CPU variant	: 0x3
CPU part	: 0xc08
CPU revision	: 2

Hardware	: stand-in phone
CPU
mount --bind "$cpuinfo" /proc/cpuinfo
mount -t tmpfs tmpfs /sys/devices/system/cpu/cpu0
mkdir -p /sys/devices/system/cpu/cpu0/cpufreq
echo 1000000 > /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq
exec "$@"
