// Stand-in for the Gensee live-class config holder VCTConfig: keeps the InitParam of the room being joined.
package com.gensee.config;

import com.gensee.entity.InitParam;

public class VCTConfig {
    private static final VCTConfig INSTANCE = new VCTConfig();
    private InitParam initParam;

    public static VCTConfig getIns() {
        return INSTANCE;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    public void setInitParam(InitParam initParam) {
        this.initParam = initParam;
    }
}
