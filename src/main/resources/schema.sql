CREATE TABLE IF NOT EXISTS integration_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_name VARCHAR(128),
    store_code VARCHAR(64),
    customer_store_code VARCHAR(64),
    batch_no VARCHAR(255),
    item_count INT,
    result_code INT,
    create_time DATETIME
);
