#!/usr/bin/env bash
# Starts the stand-ins in the background, each unless it already runs: the relay hub on port 443
# (stubs/RelayHub.java) and two PC hosts on the account demo / secret (stubs/PcHost.java):
# Office-PC on port 9301 and Studio-PC on port 9302. Logs go to stubs/*.log. The TLS key they
# share, stubs/standin.p12, is made here with keytool when none is there.
cd "$(dirname "$0")/.." || exit 1
[ -f stubs/standin.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -storetype PKCS12 \
    -keystore stubs/standin.p12 -storepass standin -keypass standin -dname CN=localhost -validity 3650 >/dev/null 2>&1

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

run() { # port log program args...
    local port=$1 log=$2; shift 2
    listening "$port" && return 0
    nohup java "$@" > "stubs/$log.log" 2>&1 &
    for _ in $(seq 1 60); do listening "$port" && return 0; sleep 0.5; done
    echo "stubs: $log did not start, see stubs/$log.log" >&2
    return 1
}

run 443 relay stubs/RelayHub.java &&
run 9301 office stubs/PcHost.java Office-PC demo secret 9301 &&
run 9302 studio stubs/PcHost.java Studio-PC demo secret 9302 &&
sleep 1 && echo "stubs: relay hub on 443, Office-PC on 9301, Studio-PC on 9302 (account demo / secret)"
