CREATE TABLE IF NOT EXISTS stages (
    stage_id   INTEGER PRIMARY KEY,
    stage_name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS periods (
    period_id   INTEGER PRIMARY KEY,
    period_name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS safs (
    saf_id    INTEGER PRIMARY KEY,
    stage_id  INTEGER NOT NULL,
    saf_name  TEXT NOT NULL,
    saf_order INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS schools (
    school_id     INTEGER PRIMARY KEY AUTOINCREMENT,
    stage_id      INTEGER,
    school_type   TEXT,
    school_name   TEXT,
    department    TEXT,
    gender        TEXT,
    academic_year TEXT
);

CREATE TABLE IF NOT EXISTS fasels (
    fasel_id  INTEGER PRIMARY KEY AUTOINCREMENT,
    saf_id    INTEGER NOT NULL,
    fasel_num INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS students (
    student_id   INTEGER PRIMARY KEY AUTOINCREMENT,
    student_code TEXT,
    student_name TEXT
);

CREATE TABLE IF NOT EXISTS student_summary (
    summary_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id INTEGER NOT NULL,
    period_id  INTEGER NOT NULL,
    saf_id     INTEGER NOT NULL,
    fasel_id   INTEGER NOT NULL,
    gpa        REAL,
    grade      TEXT,
    saf_rank   INTEGER,
    fasel_rank INTEGER
);

CREATE TABLE IF NOT EXISTS scores (
    score_id         INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id       INTEGER NOT NULL,
    period_id        INTEGER NOT NULL,
    subject_name     TEXT,
    subject_nickname TEXT,
    score_total      REAL,
    grade            TEXT
);

CREATE TABLE IF NOT EXISTS signup (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    schoolName  TEXT,
    schoolPhone TEXT,
    schoolCity  TEXT,
    deviceID    TEXT,
    status      TEXT,
    is_signup   INTEGER
);

INSERT INTO stages (stage_id, stage_name) VALUES
    (1, 'Primary'), (2, 'Middle'), (3, 'Secondary');

INSERT INTO periods (period_id, period_name) VALUES
    (1, 'Semester 1 - Period 1'), (2, 'Semester 1 - Period 2'), (3, 'Semester 1 - Final'),
    (4, 'Semester 2 - Period 1'), (5, 'Semester 2 - Period 2'), (6, 'Semester 2 - Final');

INSERT INTO safs (saf_id, stage_id, saf_name, saf_order) VALUES
    (1, 1, 'الصف الأول الابتدائي', 1),
    (2, 1, 'الصف الثاني الابتدائي', 2),
    (3, 1, 'الصف الثالث الابتدائي', 3),
    (4, 1, 'الصف الرابع الابتدائي', 4),
    (5, 1, 'الصف الخامس الابتدائي', 5),
    (6, 1, 'الصف السادس الابتدائي', 6),
    (7, 2, 'الصف الأول المتوسط', 1),
    (8, 2, 'الصف الثاني المتوسط', 2),
    (9, 2, 'الصف الثالث المتوسط', 3),
    (10, 3, 'الصف الأول الثانوي', 1),
    (11, 3, 'الصف الثاني الثانوي', 2),
    (12, 3, 'الصف الثالث الثانوي', 3);
