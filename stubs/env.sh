# Prepares the stand-ins and this shell for the programs' own start commands: source stubs/env.sh
# (after mvn -B verify). A throwaway home (FD_HOME, /tmp/firmadigital-home by default) for HOME and
# user.home; the Java 11 stand-in agent, the trust of the service's self-signed key store and the
# time-stamp service in JAVA_TOOL_OPTIONS; the SoftHSM2 card; the web-application stand-in on :8500.
FD_RAIZ=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
export HOME=${FD_HOME:-/tmp/firmadigital-home}
export SOFTHSM2_CONF=$HOME/stubs/softhsm2.conf
export JAVA_TOOL_OPTIONS="-javaagent:$FD_RAIZ/stubs/target/stubs-8.00-agent.jar -Duser.home=$HOME -Djavax.net.ssl.trustStore=$FD_RAIZ/002_firmaDigital/target/FirmaDigitalServer.lib -Djavax.net.ssl.trustStorePassword=KEYSTORE_PASSWORD -DfirmaDigital.tsa=http://localhost:8500/tsa"
export FD_CP=$FD_RAIZ/stubs/target/stubs-8.00.jar:$FD_RAIZ/002_firmaDigital/target/FirmaDigitalServer.jar
mkdir -p "$HOME/stubs" "$HOME/Desktop"
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
  export DISPLAY=:99
fi
if ! curl -s -o /dev/null http://localhost:8500/ca.cer; then
  nohup java -cp "$FD_CP" com.telvenix.firmaDigital.stubs.AplicacionWeb >"$HOME/stubs/web.out" 2>&1 &
  for i in $(seq 60); do curl -s -o /dev/null http://localhost:8500/ca.cer && break; sleep 0.5; done
fi
echo "FirmaDigital: HOME=$HOME, AplicacionWeb en http://localhost:8500, lo recibido en $HOME/stubs/web/"
