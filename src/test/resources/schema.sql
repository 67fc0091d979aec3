DROP ALL OBJECTS;
CREATE TABLE person(id INT PRIMARY KEY, name VARCHAR(40), active BOOLEAN, birth DATE, created TIMESTAMP(3),
  wake TIME, stamp TIMESTAMP(9), status VARCHAR(1), priority VARCHAR(10), salary DECIMAL(8,2), dept VARCHAR(10));
CREATE TABLE vehicle(id INT PRIMARY KEY, kind VARCHAR(1), name VARCHAR(40), owner VARCHAR(40), wheels INT,
  sail_area DECIMAL(6,1));
INSERT INTO person VALUES
  (1, 'Ann', TRUE, DATE '1980-01-02', TIMESTAMP '2020-01-02 03:04:05', TIME '06:07:08',
   TIMESTAMP '2020-01-02 03:04:05.123456789', 'A', 'HIGH', 1234.50, 'dev'),
  (2, 'Bob', FALSE, DATE '1990-03-04', TIMESTAMP '2021-05-06 07:08:09', TIME '10:11:12',
   TIMESTAMP '2021-05-06 07:08:09.000000001', 'R', 'LOW', 99.99, 'ops'),
  (3, 'Cid', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'dev');
INSERT INTO vehicle VALUES (1, 'C', 'Mini', 'Ann', 4, NULL), (2, 'B', 'Laser', 'Bob', NULL, 7.1),
  (3, 'C', 'Trike', 'Ann', 3, NULL), (4, 'T', 'Van', 'Cid', 4, NULL);
