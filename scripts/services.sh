#!/usr/bin/env bash
# Installs (when missing) and starts on loopback what the demo app and the tests need:
# Redis on 6379, a one-node Redis cluster on 7000, and MariaDB on 3306 with the easy_cache
# databases (easy_cache for the demo app, easy_cache_test for the tests) and their user.
set -euo pipefail

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server >/dev/null
fi

redis-cli -p 6379 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --dir /tmp --daemonize yes

cluster_dir=/tmp/easy-cache-redis-7000
if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
  rm -rf "$cluster_dir" && mkdir -p "$cluster_dir"
  redis-server --bind 127.0.0.1 --port 7000 --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
    --dir "$cluster_dir" --save '' --appendonly no --daemonize yes
fi
for _ in $(seq 50); do redis-cli -p 7000 ping >/dev/null 2>&1 && break; sleep 0.2; done
redis-cli -p 7000 cluster info | grep -q 'cluster_slots_assigned:16384' || redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null

if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for _ in $(seq 100); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 0.3; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS easy_cache; CREATE DATABASE IF NOT EXISTS easy_cache_test;
  CREATE USER IF NOT EXISTS 'easy_cache'@'%' IDENTIFIED BY 'easy_cache';
  GRANT ALL ON easy_cache.* TO 'easy_cache'@'%'; GRANT ALL ON easy_cache_test.* TO 'easy_cache'@'%';"
for _ in $(seq 50); do redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && break; sleep 0.2; done
echo "services: redis 127.0.0.1:6379, redis cluster 127.0.0.1:7000, mariadb 127.0.0.1:3306 (easy_cache, easy_cache_test)"
