-- access.sql: the Access server's database on MariaDB: database, user, tables and sample rows.
-- Load it as the database's root (it drops and re-creates the tables):
--   mysql < site/access/access.sql
-- The server finds tables and columns by the purposes site/ini/AccessServer.ini gives them
-- ([TablePurpose], [ColumnPurpose], [TableLinks]); ProConvert (site/ini/AccessTools.ini) creates
-- and fills the first six tables with the same columns in the same order.
-- Ids of the sample databases and resources start at 101 and 201: ProConvert numbers the ones it
-- adds from 1.
CREATE DATABASE IF NOT EXISTS access;
CREATE USER IF NOT EXISTS 'access'@'localhost' IDENTIFIED BY 'accesspw';
CREATE USER IF NOT EXISTS 'access'@'127.0.0.1' IDENTIFIED BY 'accesspw';
GRANT ALL PRIVILEGES ON access.* TO 'access'@'localhost';
GRANT ALL PRIVILEGES ON access.* TO 'access'@'127.0.0.1';
USE access;
DROP TABLE IF EXISTS authos, userdb, dbs, userresource, resources, inst, instdbill, members, objects, access, pup;

-- One row per user; autho is a name, "ip:a.b.c.d" (each part a number, n-m or *) or "dn:host",
-- "dn:*.domain" or "dn:*". A name authorized without a password needs the password ' NULL '.
-- Passwords compare case-sensitively, names and patterns do not. sessions 0: no session limit.
CREATE TABLE authos (autho VARCHAR(64), password VARCHAR(64) COLLATE utf8mb4_bin, system VARCHAR(32),
  sessions INT, uid VARCHAR(32), instsym VARCHAR(8), userdbkey VARCHAR(32), userresourcekey VARCHAR(32),
  interfacelevel INT, style VARCHAR(32));
-- The databases of each userdbkey.
CREATE TABLE userdb (userdbkey VARCHAR(32), dbid INT);
CREATE TABLE dbs (dbid INT, dbname VARCHAR(32), longname VARCHAR(80));
-- The resources (remote servers) of each userresourcekey, with the user's own autho and password
-- there; dbid 0: for every database.
CREATE TABLE userresource (userresourcekey VARCHAR(32), rsrcid INT, dbid INT, autho VARCHAR(64), password VARCHAR(64));
CREATE TABLE resources (rsrcid INT, rsrcname VARCHAR(32), autho VARCHAR(64), password VARCHAR(64));
CREATE TABLE inst (instsym VARCHAR(8), instname VARCHAR(80));
CREATE TABLE instdbill (instsym VARCHAR(8), dbname VARCHAR(32), illserver VARCHAR(32));
-- Groups (getList): id is a member of the group membership; a group has the access type on the
-- objects in access; objects of type db are databases (dbs.dbid).
CREATE TABLE members (id VARCHAR(32), membership VARCHAR(32));
CREATE TABLE objects (id INT, type VARCHAR(16), name VARCHAR(32));
CREATE TABLE access (gid VARCHAR(32), type VARCHAR(16), oid INT);
-- Persistent user profile entries (the record editor).
CREATE TABLE pup (uid VARCHAR(32), name VARCHAR(32), valu VARCHAR(255));

INSERT INTO authos VALUES
  ('jsmith', 'Secret1', NULL, 0, 'jsmith', 'OCL', 'public', 'std', 1, 'default'),
  ('editor', 'Edit2', 'RB', 2, 'editor', 'OCL', 'staff', 'std', 3, 'default'),
  ('single', 'One', NULL, 1, 'single', 'AAA', 'public', NULL, 1, 'default'),
  ('guest', ' NULL ', NULL, 0, 'guest', 'AAA', 'public', NULL, 1, 'default'),
  ('ip:192.168.1.5', NULL, NULL, 0, 'readingroom', 'OCL', 'staff', NULL, 1, 'default'),
  ('ip:192.168.1.*', NULL, NULL, 0, 'branch', 'OCL', 'public', NULL, 1, 'default'),
  ('ip:10.1-5.*.*', NULL, NULL, 0, 'campus', 'AAA', 'public', NULL, 1, 'default'),
  ('dn:localhost', NULL, NULL, 0, 'local', 'OCL', 'staff', NULL, 1, 'default'),
  ('dn:lib.example.org', NULL, NULL, 0, 'lib', 'OCL', 'public', NULL, 1, 'default'),
  ('dn:*.example.edu', NULL, NULL, 0, 'edu', 'AAA', 'public', NULL, 1, 'default');
INSERT INTO userdb VALUES ('public', 101), ('public', 102), ('staff', 101), ('staff', 102), ('staff', 103);
INSERT INTO dbs VALUES (101, 'books', 'Books'), (102, 'serials', 'Serials'), (103, 'local', 'Local catalogue');
INSERT INTO userresource VALUES ('std', 201, 0, NULL, NULL), ('std', 202, 102, 'rz-serials', 'rz-pw2');
INSERT INTO resources VALUES (201, 'LocalZ', NULL, NULL), (202, 'RemoteZ', 'rz-autho', 'rz-pw');
INSERT INTO inst VALUES ('OCL', 'Sample Library'), ('AAA', 'First Library');
INSERT INTO instdbill VALUES ('OCL', 'serials', 'ILLServer');
INSERT INTO members VALUES ('jsmith', 'readers'), ('editor', 'catalogers'), ('catalogers', 'readers');
INSERT INTO objects VALUES (101, 'db', 'books'), (102, 'db', 'serials'), (103, 'db', 'local');
INSERT INTO access VALUES ('readers', 'search', 101), ('readers', 'search', 102),
  ('catalogers', 'search', 103), ('catalogers', 'edit', 103);
INSERT INTO pup VALUES ('editor', 'lastdb', 'local');

-- The record editor's users (system RB, style mantis; site/ini/mantis/Jassi.ini signs them in):
-- dceditor (interface level 10) may search, view, edit, write, delete, export and import dc, edit
-- and write save (MSAVE, MUNSAVE), and search Lock (the record locks, mantis.verbs.ESLock);
-- dcreader may only search and view dc. dceditor may also search, view, edit and write the sample
-- books (their MARC template, site/ini/mantis/books.ini).
INSERT INTO authos VALUES
  ('dceditor', 'Dc10', 'RB', 0, 'dceditor', 'OCL', 'dcstaff', NULL, 10, 'mantis'),
  ('dcreader', 'Dc1', 'RB', 0, 'dcreader', 'OCL', 'dcstaff', NULL, 1, 'mantis');
INSERT INTO userdb VALUES ('dcstaff', 104), ('dcstaff', 105), ('dcstaff', 106);
INSERT INTO dbs VALUES (104, 'dc', 'Dublin Core records'), (105, 'save', 'Saved records'), (106, 'Lock', 'Locks');
INSERT INTO members VALUES ('dceditor', 'dcediting'), ('dcreader', 'dcreading');
INSERT INTO objects VALUES (104, 'db', 'dc'), (105, 'db', 'save'), (106, 'db', 'Lock');
INSERT INTO access VALUES ('dcediting', 'search', 104), ('dcediting', 'view', 104), ('dcediting', 'edit', 104),
  ('dcediting', 'write', 104), ('dcediting', 'delete', 104), ('dcediting', 'export', 104),
  ('dcediting', 'import', 104), ('dcediting', 'search', 105), ('dcediting', 'view', 105),
  ('dcediting', 'edit', 105), ('dcediting', 'write', 105), ('dcediting', 'delete', 105),
  ('dcediting', 'search', 106), ('dcreading', 'search', 104), ('dcreading', 'view', 104),
  ('dcreading', 'search', 106);
INSERT INTO userdb VALUES ('dcstaff', 101);
INSERT INTO access VALUES ('dcediting', 'search', 101), ('dcediting', 'view', 101), ('dcediting', 'edit', 101),
  ('dcediting', 'write', 101);
