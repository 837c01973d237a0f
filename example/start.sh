#!/bin/bash
# The start: runs the stand-in eSign server (stubs/) and the host example with a request XML file.
# Usage: bash example/start.sh [request.xml, default stubs/sample-request.xml] [environment, default uat]
request=$(realpath "${1:-$(dirname "$0")/../stubs/sample-request.xml}")
cd "$(dirname "$0")/.." || exit 1
java stubs/server/esignstub/EsignServer.java 8085 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/8085) 2>/dev/null; do
  kill -0 $server 2>/dev/null || exit 1
  sleep 0.2
done
mvn -q -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Drequest="$request" \
  -Denvironment="${2:-uat}" -Design.server.url=http://localhost:8085
