package kr.or.alvivik.openauth;

/**
 * Constants shared by the SDK classes that implement it.
 */
public interface KFTCBioOpenConst {
}
