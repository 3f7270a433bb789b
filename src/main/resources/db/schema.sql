-- The tables that the plan module's SQL reads, in the stand-in's H2 database.
-- An attachment field's rows: FENTRYID is the holding entry row, FBASEDATAID the attachment.
CREATE TABLE IF NOT EXISTS T_PMPT_UPLOADDOC (FENTRYID BIGINT NOT NULL, FBASEDATAID BIGINT NOT NULL);
-- The platform's attachments.
CREATE TABLE IF NOT EXISTS T_BD_ATTACHMENT (FID BIGINT NOT NULL PRIMARY KEY, FNAME VARCHAR(255), FURL VARCHAR(1000));
