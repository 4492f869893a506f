package cc.valsanor.sy.mdt;

/**
 * 发布版构建配置（Android构建为发布版生成的常量）
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
