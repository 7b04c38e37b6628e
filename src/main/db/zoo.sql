-- Schema of the main database (the asset zooaa is built from this file by sqlite3).
-- The tables start empty; the sync fills them. Synced tables are replaced row by row on _id and
-- carry the row's Revision. user_version must equal R.integer.sql_version, otherwise the copied
-- database is taken for an old one.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Content items; ItemType is stored in lower case ('menu', 'page', 'event', 'map'...)
CREATE TABLE Item (
    _id INTEGER PRIMARY KEY,
    Name TEXT,
    Content TEXT,
    ItemType TEXT,
    ImageFileName TEXT,
    ImageFolderName TEXT,
    ImageId INTEGER,
    ImageUrl TEXT,
    Revision INTEGER
);
CREATE INDEX Item_ItemType ON Item (ItemType);

-- The menu tree: the children of ParentId in Rank order; root items have ParentId 0.
-- Path lists the ids from the root, e.g. '/4486/4536/4448/'.
CREATE TABLE ItemSubItem (
    _id INTEGER PRIMARY KEY,
    ParentId INTEGER,
    ChildId INTEGER,
    Rank INTEGER,
    Path TEXT,
    Revision INTEGER
);
CREATE INDEX ItemSubItem_ParentId ON ItemSubItem (ParentId);
CREATE INDEX ItemSubItem_ChildId ON ItemSubItem (ChildId);

-- Per-item settings; PropertyName is stored in lower case
CREATE TABLE ItemExtraProperties (
    _id INTEGER PRIMARY KEY,
    ItemId INTEGER,
    PropertyName TEXT,
    Value TEXT,
    Revision INTEGER
);
CREATE INDEX ItemExtraProperties_ItemId ON ItemExtraProperties (ItemId);

-- App-wide settings
CREATE TABLE AppDomainSettings (
    _id INTEGER PRIMARY KEY,
    Name TEXT,
    Value TEXT,
    Revision INTEGER
);

CREATE TABLE Keywords (
    _id INTEGER PRIMARY KEY,
    Keyword TEXT COLLATE NOCASE,
    Revision INTEGER
);

CREATE TABLE ItemKeywords (
    _id INTEGER PRIMARY KEY,
    ItemID INTEGER,
    KeywordID INTEGER,
    Revision INTEGER
);
CREATE INDEX ItemKeywords_ItemID ON ItemKeywords (ItemID);

-- Occurrences of event items. The date-times are WCF strings such as '/Date(1400000000000-0500)/'
-- (epoch ms from the 7th character) with their offsets in minutes; StartTime is the start in
-- epoch ms; LocationIds is text such as '[12]' naming location items.
CREATE TABLE Event (
    _id INTEGER PRIMARY KEY,
    ItemId INTEGER,
    StartTimeWithOffsetDateTime TEXT,
    StartTimeWithOffsetOffsetMinutes INTEGER,
    EndTimeWithOffsetDateTime TEXT,
    EndTimeWithOffsetOffsetMinutes INTEGER,
    LocationIds TEXT,
    StartTime INTEGER,
    Revision INTEGER
);
CREATE INDEX Event_ItemId ON Event (ItemId);

-- Positions of location items (ItemId)
CREATE TABLE Location (
    _id INTEGER PRIMARY KEY,
    ItemId INTEGER,
    Name TEXT,
    Latitude REAL,
    Longitude REAL,
    Revision INTEGER
);
CREATE INDEX Location_ItemId ON Location (ItemId);

-- Items placed at location items (LocationId is the location's item id)
CREATE TABLE ItemLocation (
    _id INTEGER PRIMARY KEY,
    ItemId INTEGER,
    LocationId INTEGER,
    Revision INTEGER
);
CREATE INDEX ItemLocation_ItemId ON ItemLocation (ItemId);

-- Images to keep on the device; Location is 'filesDir' once the image is saved there
CREATE TABLE Image (
    _id INTEGER PRIMARY KEY,
    FileName TEXT,
    FolderName TEXT,
    Url TEXT,
    Location TEXT,
    Revision INTEGER
);

-- Points image maps snap positions to
CREATE TABLE Lookup (
    _id INTEGER PRIMARY KEY,
    Latitude REAL,
    Longitude REAL,
    Revision INTEGER
);

CREATE TABLE SurveyQuestion (
    _id INTEGER PRIMARY KEY,
    SurveyId INTEGER,
    Text TEXT,
    Rank INTEGER,
    Revision INTEGER
);

CREATE TABLE SurveyAnswer (
    _id INTEGER PRIMARY KEY,
    SurveyQuestionId INTEGER,
    Text TEXT,
    Rank INTEGER,
    Revision INTEGER
);

-- Ads. AdType is 'banner' or 'fullscreen'; ImageSizingMode e.g. 'scaleandcrop'; DisplayTime and
-- Timer in seconds.
CREATE TABLE Sponsor (
    _id INTEGER PRIMARY KEY,
    ImageUrl TEXT,
    NavigateUrl TEXT,
    AdType TEXT,
    DisplayTime INTEGER,
    ImageSizingMode TEXT,
    Timer INTEGER,
    Revision INTEGER
);

-- Rotation order of banner ads
CREATE TABLE SponsorOrder (
    _id INTEGER PRIMARY KEY,
    BannerId INTEGER,
    [Order] INTEGER,
    Revision INTEGER
);

-- Ads fixed to a place in the menu (ItemSubItem._id)
CREATE TABLE StaticSponsor (
    _id INTEGER PRIMARY KEY,
    AdId INTEGER,
    ItemSubItemId INTEGER,
    Deleted INTEGER,
    Revision INTEGER
);

-- The last synced revision per data service name (lower case, e.g. 'items', 'eventitems')
CREATE TABLE MaxRevisionNumbers (
    TableName TEXT PRIMARY KEY,
    MaxRevision INTEGER
);

-- Friend-finder pins followed on the maps
CREATE TABLE Friends (
    Pin INTEGER PRIMARY KEY,
    Name TEXT,
    Latitude REAL,
    Longitude REAL
);
