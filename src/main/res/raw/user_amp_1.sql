-- User database, version 1: the user's own data, kept across content syncs.
-- Favorites holds favorite items (ItemId) and bookmarked pages (Url, Name).
CREATE TABLE IF NOT EXISTS Favorites (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ItemId INTEGER UNIQUE,
    Url TEXT UNIQUE,
    Name TEXT
);
-- UserEvent holds the ids of the events in My Schedule.
CREATE TABLE IF NOT EXISTS UserEvent (
    _id INTEGER PRIMARY KEY
);
-- CustomTour holds the sites of the user's own tour, in the order of _id.
CREATE TABLE IF NOT EXISTS CustomTour (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ItemId INTEGER
);
