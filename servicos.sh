#!/usr/bin/env bash
# Inicia o que o programa e os testes usam: o Firebird (e o banco data.fdb, criado do
# schema.sql na primeira vez), o MariaDB com o substituto do servidor de licenças
# (stubs/licenca.sql) e o substituto do SEFAZ (stubs/SefazStub.java, porta 8089).
set -e
cd "$(dirname "$0")"
esperar() { for i in $(seq 60); do (echo > "/dev/tcp/localhost/$1") 2>/dev/null && return 0; sleep 1; done; echo "porta $1 fechada" >&2; return 1; }

pgrep -x fbguard > /dev/null || /usr/sbin/fbguard -daemon -forever
esperar 3050
if [ ! -f data.fdb ]; then
  echo "CREATE DATABASE 'localhost:$PWD/data.fdb' USER 'sysdba' PASSWORD 'masterkey' DEFAULT CHARACTER SET UTF8;
INPUT '$PWD/src/main/resources/schema.sql';" | isql-fb -q -ch UTF8
fi

pgrep -x mariadbd > /dev/null || pgrep -x mysqld > /dev/null || service mariadb start > /dev/null
esperar 3306
mysql -u root < stubs/licenca.sql

pgrep -f SefazStub.java > /dev/null || (nohup java stubs/SefazStub.java 8089 > sefaz.log 2>&1 &)
esperar 8089
