-- The app's database, databases/carryMain.sqlite. The JS side of the app creates it on a phone:
-- the native side only opens it. These are the tables and columns the native code reads and
-- writes (DatabaseManager, CarryReminders), in their plainest form, so that a start outside a
-- phone and the tests can build it.

CREATE TABLE IF NOT EXISTS tasks (
  id TEXT PRIMARY KEY NOT NULL,
  text TEXT,
  dateString TEXT,
  completed INTEGER,
  createdDate TEXT,
  completedDate TEXT,
  listId TEXT,
  scheduleOptionId TEXT,
  time TEXT,
  deletedAt TEXT
);

CREATE TABLE IF NOT EXISTS notes (
  id TEXT PRIMARY KEY NOT NULL,
  title TEXT,
  body TEXT,
  dateString TEXT,
  listId TEXT,
  sortKey TEXT,
  sortKeyUpdatedAt TEXT,
  pinned INTEGER NOT NULL DEFAULT 0,
  pinnedUpdatedAt TEXT,
  createdDate TEXT,
  updatedDate TEXT,
  deletedAt TEXT,
  archivedDate TEXT
);

CREATE TABLE IF NOT EXISTS lists (
  id TEXT PRIMARY KEY NOT NULL,
  ownerId TEXT,
  hiddenFromAll INTEGER NOT NULL DEFAULT 0,
  deletedAt TEXT
);

CREATE TABLE IF NOT EXISTS list_user_prefs (
  listId TEXT PRIMARY KEY NOT NULL,
  hiddenFromAll INTEGER
);

CREATE TABLE IF NOT EXISTS settings (
  id INTEGER PRIMARY KEY,
  dailyNotificationUuid TEXT,
  dailyNotificationTime TEXT,
  dailyNotificationEnabled INTEGER
);
