-- Schema of the main database (the asset zooaa is built from this file by sqlite3).
PRAGMA user_version = 1;
