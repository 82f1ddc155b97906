#!/bin/bash
# Installs Debian's rabbitmq-server where it is missing and starts it on loopback for the tests:
# AMQP on 127.0.0.1:5672 and [::1]:5672, TLS on 127.0.0.1:5671 with EXTERNAL beside PLAIN.
# Makes a test CA and the server and client keys in $TLS_DIR where they are missing. Run as root.
set -e
TLS_DIR=/etc/rabbitmq/tls
CLIENT=kd-client

if ! command -v rabbitmq-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi

if [ ! -f "$TLS_DIR/client.p12" ]; then
    mkdir -p "$TLS_DIR"
    cd "$TLS_DIR"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=kd-test-ca" -keyout ca.key -out ca.pem 2>/dev/null
    for name in server $CLIENT; do
        openssl req -newkey rsa:2048 -nodes -subj "/CN=$name" -keyout $name.key -out $name.csr 2>/dev/null
        printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > $name.ext
        openssl x509 -req -in $name.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -extfile $name.ext -out $name.pem
    done
    mv server.key server-key.pem
    openssl pkcs12 -export -in $CLIENT.pem -inkey $CLIENT.key -passout pass:changeit -out client.p12
    keytool -importcert -noprompt -alias kd-test-ca -file ca.pem -keystore trust.jks -storetype JKS -storepass changeit
    chown -R rabbitmq:rabbitmq "$TLS_DIR"
    cd - >/dev/null
fi

if rabbitmq-diagnostics -q check_port_listener 5671 >/dev/null 2>&1; then
    exit 0
fi

cat > /etc/rabbitmq/rabbitmq-env.conf <<CONF
NODENAME=rabbit@localhost
CONF
cat > /etc/rabbitmq/enabled_plugins <<CONF
[rabbitmq_auth_mechanism_ssl].
CONF
cat > /etc/rabbitmq/rabbitmq.conf <<CONF
listeners.tcp.1 = 127.0.0.1:5672
listeners.tcp.2 = ::1:5672
listeners.ssl.1 = 127.0.0.1:5671
ssl_options.cacertfile = $TLS_DIR/ca.pem
ssl_options.certfile = $TLS_DIR/server.pem
ssl_options.keyfile = $TLS_DIR/server-key.pem
ssl_options.verify = verify_peer
ssl_options.fail_if_no_peer_cert = false
auth_mechanisms.1 = PLAIN
auth_mechanisms.2 = AMQPLAIN
auth_mechanisms.3 = EXTERNAL
ssl_cert_login_from = common_name
CONF

rabbitmqctl -q stop >/dev/null 2>&1 || true
export ERL_EPMD_ADDRESS=127.0.0.1
export RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
setsid nohup rabbitmq-server >/var/log/rabbitmq/start.log 2>&1 < /dev/null &
for i in $(seq 60); do
    rabbitmqctl -q await_startup >/dev/null 2>&1 && break
    sleep 2
done
rabbitmqctl -q await_startup
rabbitmqctl -q add_user $CLIENT "$(openssl rand -hex 16)" >/dev/null 2>&1 || true
rabbitmqctl -q set_permissions -p / $CLIENT '.*' '.*' '.*'
