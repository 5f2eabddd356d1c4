/*
 * Holds an uploaded certificate file with its type, customer code and name; Lombok's @Data
 * generates the accessors.
 */
package com.calvirio.intsmart.api.vo;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * certificate
 */
@Data
public class CertificateVo {

    private String type;


    private String customerCode;


    private MultipartFile certificate;


    private String certificateName;
}
