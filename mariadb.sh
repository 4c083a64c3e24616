#!/usr/bin/env bash
# Installs Debian's mariadb-server when missing, starts it on 127.0.0.1:3306 and creates the
# database and user that src/main/resources/config.yml names (database.name, .user, .pass).
set -euo pipefail
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
  for _ in $(seq 60); do mariadb-admin ping --silent 2>/dev/null && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS DBNAME;
  CREATE USER IF NOT EXISTS 'DBUSER'@'%' IDENTIFIED BY 'CHANGE_ME';
  CREATE USER IF NOT EXISTS 'DBUSER'@'localhost' IDENTIFIED BY 'CHANGE_ME';
  GRANT ALL ON DBNAME.* TO 'DBUSER'@'%', 'DBUSER'@'localhost';"
echo "MariaDB läuft auf 127.0.0.1:3306 (Datenbank DBNAME)."
