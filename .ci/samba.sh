#!/usr/bin/env bash
# Installs Debian's Samba and runs smbd on 127.0.0.1 (ports 445 and 139) with SMB1 allowed, since
# jcifs 1.3.17 speaks SMB1 only. Share "papi" holds a copy of src/test/resources/fstree/; user
# papitest, password papitest-pw (NTLM). Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive

if ! command -v smbd >/dev/null 2>&1 || ! command -v smbclient >/dev/null 2>&1; then
  apt-get update -qq
  apt-get install -y -qq samba smbclient >/dev/null
fi

cat > /etc/samba/smb.conf <<'CONF'
[global]
   workgroup = WORKGROUP
   interfaces = lo
   bind interfaces only = yes
   server role = standalone server
   server min protocol = NT1
   ntlm auth = yes
   map to guest = never
   disable netbios = yes
   load printers = no
   printing = bsd
   printcap name = /dev/null
   log file = /var/log/samba/log.%m
   smb ports = 445 139

[papi]
   path = /srv/samba/papi
   read only = yes
   browseable = yes
   valid users = papitest
CONF

id papitest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin papitest
printf 'papitest-pw\npapitest-pw\n' | smbpasswd -a -s papitest >/dev/null

rm -rf /srv/samba/papi
mkdir -p /srv/samba/papi
cp -r src/test/resources/fstree/. /srv/samba/papi/
chown -R root:root /srv/samba/papi
chmod -R a+rX /srv/samba/papi

if [ -f /run/samba/smbd.pid ] && kill -0 "$(cat /run/samba/smbd.pid)" 2>/dev/null; then
  smbcontrol smbd reload-config
else
  mkdir -p /run/samba /var/log/samba
  # smbd forks into the background and must not hold this script's output open
  setsid smbd -D </dev/null >/dev/null 2>&1
fi
for i in $(seq 30); do
  smbclient --option='client min protocol=NT1' -m NT1 -U papitest%papitest-pw //127.0.0.1/papi -c ls >/dev/null 2>&1 && break; sleep 1
done
smbclient --option='client min protocol=NT1' -m NT1 -U papitest%papitest-pw //127.0.0.1/papi -c 'recurse; ls' | grep -v '^$' | head -20
