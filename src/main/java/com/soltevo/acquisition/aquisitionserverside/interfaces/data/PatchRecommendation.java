/*
 * Lists the possible verdicts on a patch's results, each with a fixed human-readable explanation
 * that getDetails returns.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

public enum PatchRecommendation {
    NA("Patch results are mixed. Please check patched data sources status for more details"),
    APPROVE("Patch results are positive (no change or more successes)"),
    ROLLBACK("New errors encountered"),
    VERIFYING("Waiting for enough cycles to complete to make an opinion");

    /**
     * Only the constructor sets this, so each constant keeps the text given in its declaration.
     */
    private String details;

    private PatchRecommendation(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
