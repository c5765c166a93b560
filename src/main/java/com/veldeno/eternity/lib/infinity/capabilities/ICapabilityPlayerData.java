/*
 * Read and write access to one player's selected snap result mode.
 */
package com.veldeno.eternity.lib.infinity.capabilities;

import com.veldeno.eternity.lib.infinity.snap.SnapResult;

public interface ICapabilityPlayerData {

    SnapResult getSnapResult();

    void setSnapResult(SnapResult mode);

}
