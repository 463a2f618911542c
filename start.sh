#!/usr/bin/env bash
# Starts the program in fr_FR with run/enrich.properties, after the update-site stand-in
# (stubs/update-site) on the port of odm.update.url; the site stops when the program ends.
set -euo pipefail
cd "$(dirname "$0")"

for jar in 001_enrich/target/enrich.jar stubs/update-site/target/update-site.jar \
           stubs/dsc/target/dsc.jar stubs/print-comp/target/print-comp.jar; do
    [ -f "$jar" ] || { mvn -B -q install -DskipTests; break; }
done

# The parameters dialog rewrites the config file, so the program works on a copy.
mkdir -p run
[ -f run/enrich.properties ] || cp 001_enrich/config/enrich.properties run/
[ -f run/log4j.xml ] || cp 001_enrich/config/log4j.xml run/

# The parameters dialog writes the URL with its colons escaped (http\://127.0.0.1\:18765).
port=$(sed -n 's|\\||g; s|^odm.update.url=http://127.0.0.1:\([0-9]*\).*|\1|p' run/enrich.properties)
port=${port:-18765}
java -cp stubs/update-site/target/update-site.jar org.dalrolio.enrich.stubs.site.UpdateSite stubs/update-site/site "$port" &
site=$!
trap 'kill $site' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done

java -Duser.language=fr -Duser.country=FR -jar 001_enrich/target/enrich.jar --config-file run/enrich.properties
