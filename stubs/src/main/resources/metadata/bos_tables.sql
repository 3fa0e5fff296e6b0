-- Stand-in for the host platform: its table of applications (app id -> database route).
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FDBROUTE VARCHAR(50) DEFAULT ''
);
