#!/usr/bin/env bash
# Installs Debian's INN news server, runs it on 127.0.0.1:119 with the newsgroups test.alpha and
# test.beta, and posts the articles under src/test/resources/nntp/ (each once). Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive

if [[ "$(dpkg-query -W -f='${Status}' inn2 2>/dev/null || true)" != *"ok installed" ]]; then
  if [ ! -f /etc/news/inn.conf ]; then
    apt-get update -qq
    # its setup step fails while inn.conf names no domain for the host; that is set just below
    apt-get install -y -qq inn2 >/dev/null || true
  fi
fi
# a domain for the host's Message-IDs, loopback only, and no throttling under a busy machine's load
sed -i -e 's/^#domain:.*/domain: localdomain/' -e 's/^#bindaddress:.*/bindaddress: 127.0.0.1/' \
       -e 's/^nnrpdloadlimit:.*/nnrpdloadlimit: 0/' -e 's/^doinnwatch:.*/doinnwatch: false/' /etc/news/inn.conf
dpkg --configure -a

if ! ctlinnd -t 5 mode >/dev/null 2>&1; then
  mkdir -p /run/news && chown news:news /run/news
  # rc.news leaves innd and innwatch running: they must not hold this script's output open
  setsid su news -s /bin/sh -c /usr/lib/news/bin/rc.news </dev/null >/tmp/rc.news.log 2>&1
  for i in $(seq 30); do ctlinnd -t 2 mode >/dev/null 2>&1 && break; sleep 1; done
fi
ctlinnd -t 5 mode | sed -n 1p

for group in test.alpha test.beta; do
  grep -q "^$group " /var/lib/news/active || ctlinnd newgroup "$group" y ci >/dev/null
done

for article in src/test/resources/nntp/*.txt; do
  id=$(sed -n 's/^Message-ID: *//p' "$article")
  if ! /usr/lib/news/bin/grephistory "$id" >/dev/null 2>&1; then
    NNTPSERVER=127.0.0.1 inews -h < "$article"
  fi
done
grep '^test\.\|^local\.test ' /var/lib/news/active
