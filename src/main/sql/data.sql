-- Pick-list rows for the firm profile (country, province, county). Load after schema.sql.
-- The country picker puts 'Türkiye' first by name; the others sort by name after it.
-- Only Türkiye's provinces have counties (the app shows '-' as county elsewhere).

SET NAMES utf8mb4;

INSERT IGNORE INTO country (country_id, country_name) VALUES
    (1, 'Türkiye'),
    (2, 'Azerbaijan'),
    (3, 'Germany'),
    (4, 'United Kingdom'),
    (5, 'United States');

INSERT IGNORE INTO province (province_id, country_id, province_name) VALUES
    (1, 1, 'Ankara'),
    (2, 1, 'İstanbul'),
    (3, 1, 'İzmir'),
    (4, 1, 'Bursa'),
    (5, 3, 'Bavaria'),
    (6, 3, 'Berlin'),
    (7, 3, 'Hesse');

INSERT IGNORE INTO county (county_id, province_name, county_name) VALUES
    (1, 'Ankara', 'Çankaya'),
    (2, 'Ankara', 'Keçiören'),
    (3, 'Ankara', 'Yenimahalle'),
    (4, 'İstanbul', 'Beşiktaş'),
    (5, 'İstanbul', 'Kadıköy'),
    (6, 'İstanbul', 'Üsküdar'),
    (7, 'İzmir', 'Bornova'),
    (8, 'İzmir', 'Karşıyaka'),
    (9, 'İzmir', 'Konak');
