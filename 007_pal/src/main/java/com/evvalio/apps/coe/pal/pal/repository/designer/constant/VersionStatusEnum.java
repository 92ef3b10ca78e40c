/*
 * Version status constants, each holding a non-empty code and a Chinese label; getByCode looks
 * codes up in a map that is filled once from values() when the enum class is initialised.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.constant;

import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 版本状态枚举
 *
 */
public enum VersionStatusEnum {

    USE("use", "设计中"),
    PUBLISH("publish", "已发布"),
    STOP("stop", "已停用"),
    APPROVAL("approval", "审核中"),
    DESIGNER("designer", "设计");


    String code;

    String desc;


    /**
     * Runs once per constant while the class initialises. A literal whose code or description
     * UtilString.isEmpty reports as empty would make that initialisation fail.
     */
    VersionStatusEnum(String code, String desc) {
        if (UtilString.isEmpty(code) || UtilString.isEmpty(desc))
            throw new IllegalArgumentException("Code and Desc must not be null");
        this.code = code;
        this.desc = desc;
    }

    /**
     * 缓存枚举code和对象，提升查询效率
     */
    private static final Map<String, VersionStatusEnum> codeToStatus = new HashMap<>();

    static {
        // The static block runs only after all constants exist, so values() is complete here. If
        // two constants shared a code, the later one would replace the earlier in the map.
        for (VersionStatusEnum status : values()) {
            codeToStatus.put(status.code, status);
        }
    }

    public static Optional<VersionStatusEnum> getByCode(String code) {
        // An empty code throws rather than returning empty. A non-empty code that matches no
        // constant gives Optional.empty().
        if (UtilString.isEmpty(code))
            throw new IllegalArgumentException("Code must not be null");
        VersionStatusEnum status = codeToStatus.get(code);
        return Optional.ofNullable(status);
    }


    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
