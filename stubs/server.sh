#!/usr/bin/env bash
# Starts the stand-in server (stubs/, package standin) with the plugin's own jar; run from
# anywhere after the build (mvn -B install -DskipTests). Commands are read one a line from
# standard input, so a script can be piped in:  bash stubs/server.sh < session.txt
# The plugin's folder is run/plugins/SKEggs/ below the repository root.
set -euo pipefail
cd "$(dirname "$0")/.."
jar=$(ls plugin/target/SKEggs-*.jar 2>/dev/null | head -n 1 || true)
if [ -z "$jar" ] || [ ! -d stubs/target/classes ]; then
    echo "Build first: mvn -B install -DskipTests" >&2
    exit 1
fi
# The class path of the libraries a server ships (snakeyaml, bungeecord-chat, the JDBC drivers).
classpath=stubs/target/classpath.txt
if [ ! -s "$classpath" ] || [ stubs/pom.xml -nt "$classpath" ] || [ pom.xml -nt "$classpath" ]; then
    mvn -B -q -o dependency:build-classpath -pl stubs -Dmdep.outputFile="$PWD/$classpath" >/dev/null 2>&1 \
        || mvn -B -q -Dstyle.color=never dependency:build-classpath -pl stubs -Dmdep.outputFile="$PWD/$classpath" >&2
fi
exec java -cp "stubs/target/classes:$(cat "$classpath")" standin.Console "$jar" run
