-- Local database of the client: one table per entity of the commons module, the join table of the
-- user managers, and one sequence per table. Ids are reserved 25 at a time (allocationSize), so
-- every sequence steps by 25.

CREATE SEQUENCE catalog_version_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE study_type_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE study_type_content_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE theme_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE question_group_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE question_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE reference_data_set_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE reference_data_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE users_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE farm_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE study_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE response_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE sharing_id_seq START WITH 1 INCREMENT BY 25;
CREATE SEQUENCE reporting_template_id_seq START WITH 1 INCREMENT BY 25;

CREATE TABLE catalog_version (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    status VARCHAR(255),
    technical_version BIGINT DEFAULT 0 NOT NULL,
    version BIGINT DEFAULT 0 NOT NULL,
    version_on_server BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE study_type (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    identifier VARCHAR(255),
    report_hash VARCHAR(255),
    catalog_version_id BIGINT,
    CONSTRAINT fk_study_type_catalog_version FOREIGN KEY (catalog_version_id) REFERENCES catalog_version (id)
);

CREATE TABLE study_type_content (
    id BIGINT NOT NULL PRIMARY KEY,
    study_type_id BIGINT,
    question_name VARCHAR(255),
    automatic_selection BOOLEAN DEFAULT FALSE NOT NULL,
    CONSTRAINT fk_study_type_content_study_type FOREIGN KEY (study_type_id) REFERENCES study_type (id)
);

CREATE TABLE theme (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(1024),
    position INTEGER,
    catalog_version_id BIGINT,
    CONSTRAINT fk_theme_catalog_version FOREIGN KEY (catalog_version_id) REFERENCES catalog_version (id)
);

CREATE TABLE question_group (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(1024),
    position INTEGER,
    column_count INTEGER,
    question_group_type VARCHAR(255),
    theme_id BIGINT,
    CONSTRAINT fk_question_group_theme FOREIGN KEY (theme_id) REFERENCES theme (id)
);

CREATE TABLE question (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(1024),
    position INTEGER,
    question_type VARCHAR(255),
    validation_rules VARCHAR,
    formula VARCHAR,
    apply_style_on_formula_result VARCHAR,
    groovy_type VARCHAR(1024),
    mandatory BOOLEAN DEFAULT FALSE,
    reference_data_set_uuid VARCHAR(255),
    catalog_uuid VARCHAR(255),
    question_group_id BIGINT,
    CONSTRAINT fk_question_question_group FOREIGN KEY (question_group_id) REFERENCES question_group (id)
);

CREATE TABLE reference_data_set (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(1024),
    position INTEGER,
    catalog_version_id BIGINT,
    CONSTRAINT fk_reference_data_set_catalog_version FOREIGN KEY (catalog_version_id) REFERENCES catalog_version (id)
);

CREATE TABLE reference_data (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(1024),
    position INTEGER,
    reference_data_set_id BIGINT,
    CONSTRAINT fk_reference_data_reference_data_set FOREIGN KEY (reference_data_set_id) REFERENCES reference_data_set (id)
);

-- "user" is reserved in H2, hence "users".
CREATE TABLE users (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    login VARCHAR(255),
    email VARCHAR(255),
    firstname VARCHAR(255),
    lastname VARCHAR(255),
    active BOOLEAN DEFAULT FALSE NOT NULL,
    admin BOOLEAN DEFAULT FALSE NOT NULL,
    password_salt VARCHAR(255),
    password_hash VARCHAR(255),
    CONSTRAINT uk_users_login UNIQUE (login)
);

CREATE TABLE user_manager (
    user_id BIGINT NOT NULL,
    manager_id BIGINT NOT NULL,
    CONSTRAINT pk_user_manager PRIMARY KEY (user_id, manager_id),
    CONSTRAINT fk_user_manager_user FOREIGN KEY (user_id) REFERENCES users (id),
    CONSTRAINT fk_user_manager_manager FOREIGN KEY (manager_id) REFERENCES users (id)
);

CREATE TABLE farm (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    siren VARCHAR(255),
    active BOOLEAN,
    sync_timestamp TIMESTAMP,
    name VARCHAR(255),
    legal_form VARCHAR(255),
    official_recipient VARCHAR(255),
    official_street VARCHAR(255),
    official_additional_info VARCHAR(255),
    official_postal_code VARCHAR(255),
    official_locality VARCHAR(255),
    mailing_recipient VARCHAR(255),
    mailing_street VARCHAR(255),
    mailing_additional_info VARCHAR(255),
    mailing_postal_code VARCHAR(255),
    mailing_locality VARCHAR(255),
    phone VARCHAR(255),
    mobile_phone VARCHAR(255),
    email VARCHAR(255),
    version BIGINT DEFAULT 0 NOT NULL,
    version_on_server BIGINT DEFAULT 0 NOT NULL
);

-- A study refers to its author by login.
CREATE TABLE study (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    study_type_id BIGINT,
    author_login VARCHAR(255),
    farm_id BIGINT,
    minimal_catalog_version BIGINT DEFAULT 0 NOT NULL,
    technical_version BIGINT DEFAULT 0 NOT NULL,
    version BIGINT DEFAULT 0 NOT NULL,
    version_on_server BIGINT DEFAULT 0 NOT NULL,
    date DATE,
    status VARCHAR(255),
    sync VARCHAR(255),
    scope VARCHAR(255),
    CONSTRAINT fk_study_study_type FOREIGN KEY (study_type_id) REFERENCES study_type (id),
    CONSTRAINT fk_study_author FOREIGN KEY (author_login) REFERENCES users (login),
    CONSTRAINT fk_study_farm FOREIGN KEY (farm_id) REFERENCES farm (id)
);

-- "value" is reserved in H2, hence "response_value".
CREATE TABLE response (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    study_id BIGINT,
    question_name VARCHAR(255),
    sequence_number INTEGER DEFAULT 0 NOT NULL,
    response_value VARCHAR,
    CONSTRAINT fk_response_study FOREIGN KEY (study_id) REFERENCES study (id)
);

CREATE TABLE sharing (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    study_uuid VARCHAR(255),
    assignee_id BIGINT,
    assigner_id BIGINT,
    access_right VARCHAR(255),
    CONSTRAINT fk_sharing_assignee FOREIGN KEY (assignee_id) REFERENCES users (id),
    CONSTRAINT fk_sharing_assigner FOREIGN KEY (assigner_id) REFERENCES users (id)
);

CREATE TABLE reporting_template (
    id BIGINT NOT NULL PRIMARY KEY,
    uuid VARCHAR(255),
    creation_date TIMESTAMP,
    update_date TIMESTAMP,
    created_by VARCHAR(255),
    updated_by VARCHAR(255),
    hash VARCHAR(255),
    data BLOB,
    CONSTRAINT uk_reporting_template_hash UNIQUE (hash)
);
