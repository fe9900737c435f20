-- The example host's database; the JDBC URL runs it on each new connection.
DROP TABLE IF EXISTS projects;
DROP TABLE IF EXISTS users;
CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(100), role VARCHAR(50));
CREATE TABLE projects (name VARCHAR(100), owner_id INT);
INSERT INTO users VALUES (1, 'Ada', 'admin'), (2, 'Bob', 'editor'), (3, 'Cleo', 'editor'), (4, 'Dan', 'viewer');
INSERT INTO projects VALUES ('Billing, EU', 1), ('Website "beta"', 2), ('Archive', NULL);
