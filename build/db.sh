#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 with a data folder of its own (unless a server already answers there),
# then creates the database `inventory` and its user, and loads the schema and the country data.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=${INVENTORY_DB_DIR:-/tmp/inventory-mariadb}
SOCK=$DATA/sock
if ! mariadb-admin --protocol=TCP -h 127.0.0.1 -P 3306 -u inventory -pinventory ping >/dev/null 2>&1; then
    if [ ! -d "$DATA/mysql" ]; then
        mkdir -p "$DATA"
        mariadb-install-db --user=root --datadir="$DATA" >/dev/null
    fi
    mariadbd --user=root --datadir="$DATA" --socket="$SOCK" --port=3306 --bind-address=127.0.0.1 \
        --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci >"$DATA/server.log" 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin -S "$SOCK" -u root ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb -S "$SOCK" -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS inventory CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'inventory'@'localhost' IDENTIFIED BY 'inventory';
CREATE USER IF NOT EXISTS 'inventory'@'127.0.0.1' IDENTIFIED BY 'inventory';
GRANT ALL PRIVILEGES ON inventory.* TO 'inventory'@'localhost';
GRANT ALL PRIVILEGES ON inventory.* TO 'inventory'@'127.0.0.1';
SQL
fi
mariadb --protocol=TCP -h 127.0.0.1 -P 3306 -u inventory -pinventory inventory < src/main/sql/schema.sql
mariadb --protocol=TCP -h 127.0.0.1 -P 3306 -u inventory -pinventory inventory < src/main/sql/data.sql
echo "MariaDB ready on 127.0.0.1:3306, database inventory"
