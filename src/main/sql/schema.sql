-- Schema of the inventory app (MySQL / MariaDB, InnoDB, utf8mb4).
-- Load into an existing database:  mysql inventory < schema.sql ; mysql inventory < data.sql
-- Keys: user_id, category_id, item_id, location_id, asset_id and consumable_id are firm_id + '_' + code.
-- Each log_X table holds X's columns in X's order plus a trailing log_action column,
-- because the app runs: insert into log_X select *,'update' from X where ...
-- Booleans are TINYINT(1), images MEDIUMBLOB, times DATETIME (written with now()).

SET NAMES utf8mb4;

CREATE TABLE IF NOT EXISTS country (
    country_id   INT          NOT NULL,
    country_name VARCHAR(100) NOT NULL,
    PRIMARY KEY (country_id),
    UNIQUE KEY uk_country_name (country_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS province (
    province_id   INT          NOT NULL AUTO_INCREMENT,
    country_id    INT          NOT NULL,
    province_name VARCHAR(100) NOT NULL,
    PRIMARY KEY (province_id),
    KEY ix_province_country (country_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS county (
    county_id     INT          NOT NULL AUTO_INCREMENT,
    province_name VARCHAR(100) NOT NULL,
    county_name   VARCHAR(100) NOT NULL,
    PRIMARY KEY (county_id),
    KEY ix_county_province (province_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS firm (
    firm_id        VARCHAR(50)  NOT NULL,
    firm_name      VARCHAR(100) NULL,
    firm_mail      VARCHAR(100) NULL,
    firm_phone     VARCHAR(30)  NULL,
    firm_country   VARCHAR(100) NULL,
    firm_province  VARCHAR(100) NULL,
    firm_county    VARCHAR(100) NULL,
    firm_longitude VARCHAR(20)  NULL,
    firm_lattitude VARCHAR(20)  NULL,
    firm_address   VARCHAR(500) NULL,
    firm_image     MEDIUMBLOB   NULL,
    create_date    DATETIME     NULL,
    create_user_id VARCHAR(50)  NULL,
    update_date    DATETIME     NULL,
    update_user_id VARCHAR(50)  NULL,
    cmd_source     VARCHAR(20)  NULL,
    PRIMARY KEY (firm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS log_firm (
    firm_id        VARCHAR(50)  NOT NULL,
    firm_name      VARCHAR(100) NULL,
    firm_mail      VARCHAR(100) NULL,
    firm_phone     VARCHAR(30)  NULL,
    firm_country   VARCHAR(100) NULL,
    firm_province  VARCHAR(100) NULL,
    firm_county    VARCHAR(100) NULL,
    firm_longitude VARCHAR(20)  NULL,
    firm_lattitude VARCHAR(20)  NULL,
    firm_address   VARCHAR(500) NULL,
    firm_image     MEDIUMBLOB   NULL,
    create_date    DATETIME     NULL,
    create_user_id VARCHAR(50)  NULL,
    update_date    DATETIME     NULL,
    update_user_id VARCHAR(50)  NULL,
    cmd_source     VARCHAR(20)  NULL,
    log_action     VARCHAR(10)  NOT NULL,
    KEY ix_log_firm (firm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS user (
    firm_id                   VARCHAR(50)  NOT NULL,
    user_id                   VARCHAR(101) NOT NULL,
    user_code                 VARCHAR(50)  NOT NULL,
    user_name                 VARCHAR(100) NULL,
    user_mail                 VARCHAR(100) NULL,
    user_phone                VARCHAR(30)  NULL,
    user_password             VARCHAR(100) NULL,
    right_firm_edit           TINYINT(1)   NOT NULL DEFAULT 0,
    right_user_definition     TINYINT(1)   NOT NULL DEFAULT 0,
    right_item_definition     TINYINT(1)   NOT NULL DEFAULT 0,
    right_location_definition TINYINT(1)   NOT NULL DEFAULT 0,
    right_transaction         TINYINT(1)   NOT NULL DEFAULT 0,
    user_image                MEDIUMBLOB   NULL,
    create_date               DATETIME     NULL,
    create_user_id            VARCHAR(50)  NULL,
    update_date               DATETIME     NULL,
    update_user_id            VARCHAR(50)  NULL,
    cmd_source                VARCHAR(20)  NULL,
    PRIMARY KEY (user_id),
    KEY ix_user_firm (firm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS log_user (
    firm_id                   VARCHAR(50)  NOT NULL,
    user_id                   VARCHAR(101) NOT NULL,
    user_code                 VARCHAR(50)  NOT NULL,
    user_name                 VARCHAR(100) NULL,
    user_mail                 VARCHAR(100) NULL,
    user_phone                VARCHAR(30)  NULL,
    user_password             VARCHAR(100) NULL,
    right_firm_edit           TINYINT(1)   NOT NULL DEFAULT 0,
    right_user_definition     TINYINT(1)   NOT NULL DEFAULT 0,
    right_item_definition     TINYINT(1)   NOT NULL DEFAULT 0,
    right_location_definition TINYINT(1)   NOT NULL DEFAULT 0,
    right_transaction         TINYINT(1)   NOT NULL DEFAULT 0,
    user_image                MEDIUMBLOB   NULL,
    create_date               DATETIME     NULL,
    create_user_id            VARCHAR(50)  NULL,
    update_date               DATETIME     NULL,
    update_user_id            VARCHAR(50)  NULL,
    cmd_source                VARCHAR(20)  NULL,
    log_action                VARCHAR(10)  NOT NULL,
    KEY ix_log_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS category (
    firm_id              VARCHAR(50)  NOT NULL,
    category_id          VARCHAR(101) NOT NULL,
    category_name        VARCHAR(50)  NOT NULL,
    category_description VARCHAR(255) NULL,
    category_image       MEDIUMBLOB   NULL,
    create_date          DATETIME     NULL,
    create_user_id       VARCHAR(50)  NULL,
    update_date          DATETIME     NULL,
    update_user_id       VARCHAR(50)  NULL,
    cmd_source           VARCHAR(20)  NULL,
    PRIMARY KEY (category_id),
    KEY ix_category_firm (firm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS log_category (
    firm_id              VARCHAR(50)  NOT NULL,
    category_id          VARCHAR(101) NOT NULL,
    category_name        VARCHAR(50)  NOT NULL,
    category_description VARCHAR(255) NULL,
    category_image       MEDIUMBLOB   NULL,
    create_date          DATETIME     NULL,
    create_user_id       VARCHAR(50)  NULL,
    update_date          DATETIME     NULL,
    update_user_id       VARCHAR(50)  NULL,
    cmd_source           VARCHAR(20)  NULL,
    log_action           VARCHAR(10)  NOT NULL,
    KEY ix_log_category (category_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS item (
    firm_id         VARCHAR(50)   NOT NULL,
    item_id         VARCHAR(101)  NOT NULL,
    itemnum         VARCHAR(50)   NOT NULL,
    description     VARCHAR(255)  NULL,
    serial_numbered TINYINT(1)    NOT NULL DEFAULT 0,
    category        VARCHAR(50)   NULL,
    item_manager    VARCHAR(50)   NULL,
    unit_price      DECIMAL(15,2) NULL,
    currency_code   VARCHAR(10)   NULL,
    min_stock       INT           NULL,
    max_stock       INT           NULL,
    item_image      MEDIUMBLOB    NULL,
    create_date     DATETIME      NULL,
    create_user_id  VARCHAR(50)   NULL,
    update_date     DATETIME      NULL,
    update_user_id  VARCHAR(50)   NULL,
    cmd_source      VARCHAR(20)   NULL,
    PRIMARY KEY (item_id),
    KEY ix_item_firm (firm_id, itemnum)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS log_item (
    firm_id         VARCHAR(50)   NOT NULL,
    item_id         VARCHAR(101)  NOT NULL,
    itemnum         VARCHAR(50)   NOT NULL,
    description     VARCHAR(255)  NULL,
    serial_numbered TINYINT(1)    NOT NULL DEFAULT 0,
    category        VARCHAR(50)   NULL,
    item_manager    VARCHAR(50)   NULL,
    unit_price      DECIMAL(15,2) NULL,
    currency_code   VARCHAR(10)   NULL,
    min_stock       INT           NULL,
    max_stock       INT           NULL,
    item_image      MEDIUMBLOB    NULL,
    create_date     DATETIME      NULL,
    create_user_id  VARCHAR(50)   NULL,
    update_date     DATETIME      NULL,
    update_user_id  VARCHAR(50)   NULL,
    cmd_source      VARCHAR(20)   NULL,
    log_action      VARCHAR(10)   NOT NULL,
    KEY ix_log_item (item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- location_type: 0 warehouse, 1 provider, 2 client
CREATE TABLE IF NOT EXISTS location (
    firm_id              VARCHAR(50)  NOT NULL,
    location_id          VARCHAR(101) NOT NULL,
    location_code        VARCHAR(50)  NOT NULL,
    location_description VARCHAR(255) NULL,
    location_manager     VARCHAR(50)  NULL,
    location_type        TINYINT      NOT NULL DEFAULT 0,
    location_image       MEDIUMBLOB   NULL,
    create_date          DATETIME     NULL,
    create_user_id       VARCHAR(50)  NULL,
    update_date          DATETIME     NULL,
    update_user_id       VARCHAR(50)  NULL,
    cmd_source           VARCHAR(20)  NULL,
    PRIMARY KEY (location_id),
    KEY ix_location_firm (firm_id, location_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS log_location (
    firm_id              VARCHAR(50)  NOT NULL,
    location_id          VARCHAR(101) NOT NULL,
    location_code        VARCHAR(50)  NOT NULL,
    location_description VARCHAR(255) NULL,
    location_manager     VARCHAR(50)  NULL,
    location_type        TINYINT      NOT NULL DEFAULT 0,
    location_image       MEDIUMBLOB   NULL,
    create_date          DATETIME     NULL,
    create_user_id       VARCHAR(50)  NULL,
    update_date          DATETIME     NULL,
    update_user_id       VARCHAR(50)  NULL,
    cmd_source           VARCHAR(20)  NULL,
    log_action           VARCHAR(10)  NOT NULL,
    KEY ix_log_location (location_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- one row per serial-numbered unit; location holds a location_code
CREATE TABLE IF NOT EXISTS asset (
    firm_id        VARCHAR(50)   NOT NULL,
    asset_id       VARCHAR(101)  NOT NULL,
    assetnum       VARCHAR(50)   NOT NULL,
    itemnum        VARCHAR(50)   NOT NULL,
    location       VARCHAR(50)   NULL,
    unit_price     DECIMAL(15,2) NULL,
    currency_code  VARCHAR(10)   NULL,
    create_date    DATETIME      NULL,
    create_user_id VARCHAR(50)   NULL,
    update_date    DATETIME      NULL,
    update_user_id VARCHAR(50)   NULL,
    cmd_source     VARCHAR(20)   NULL,
    PRIMARY KEY (asset_id),
    KEY ix_asset_item (firm_id, itemnum)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS asset_trans (
    asset_trans_id BIGINT        NOT NULL AUTO_INCREMENT,
    firm_id        VARCHAR(50)   NOT NULL,
    asset_id       VARCHAR(101)  NOT NULL,
    from_location  VARCHAR(50)   NULL,
    to_location    VARCHAR(50)   NULL,
    transdate      DATETIME      NULL,
    trans_user_id  VARCHAR(50)   NULL,
    cmd_source     VARCHAR(20)   NULL,
    PRIMARY KEY (asset_trans_id),
    KEY ix_asset_trans (firm_id, asset_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- one row per (consumable_id, location); consumable_id = firm_id + '_' + itemnum
CREATE TABLE IF NOT EXISTS consumable (
    firm_id        VARCHAR(50)   NOT NULL,
    consumable_id  VARCHAR(101)  NOT NULL,
    itemnum        VARCHAR(50)   NOT NULL,
    location       VARCHAR(50)   NOT NULL,
    unit_price     DECIMAL(15,2) NULL,
    currency_code  VARCHAR(10)   NULL,
    quantity       INT           NOT NULL DEFAULT 0,
    create_date    DATETIME      NULL,
    create_user_id VARCHAR(50)   NULL,
    update_date    DATETIME      NULL,
    update_user_id VARCHAR(50)   NULL,
    cmd_source     VARCHAR(20)   NULL,
    PRIMARY KEY (consumable_id, location),
    KEY ix_consumable_item (firm_id, itemnum)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS consumable_trans (
    consumable_trans_id BIGINT       NOT NULL AUTO_INCREMENT,
    firm_id             VARCHAR(50)  NOT NULL,
    consumable_id       VARCHAR(101) NOT NULL,
    from_location       VARCHAR(50)  NULL,
    to_location         VARCHAR(50)  NULL,
    quantity            INT          NOT NULL DEFAULT 0,
    transdate           DATETIME     NULL,
    trans_user_id       VARCHAR(50)  NULL,
    cmd_source          VARCHAR(20)  NULL,
    PRIMARY KEY (consumable_trans_id),
    KEY ix_consumable_trans (firm_id, consumable_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- one row per purchase; developer_payload is the buyer's user_mail, expire_time = purchase_time + the plan's days
CREATE TABLE IF NOT EXISTS subscription (
    subscription_id   BIGINT       NOT NULL AUTO_INCREMENT,
    developer_payload VARCHAR(100) NULL,
    order_id          VARCHAR(100) NULL,
    product_sku       VARCHAR(50)  NULL,
    device_id         VARCHAR(64)  NULL,
    purchase_time     DATETIME     NULL,
    expire_time       DATETIME     NULL,
    cmd_source        VARCHAR(20)  NULL,
    PRIMARY KEY (subscription_id),
    KEY ix_subscription_payload (developer_payload, expire_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
