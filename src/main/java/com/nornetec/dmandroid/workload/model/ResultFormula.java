/*
 * Turns the average FPS of the two graphics workloads and the physics workload into graphics,
 * physics and overall scores, computed once in the constructor. The score ids carry the preset
 * suffix.
 */
package com.nornetec.dmandroid.workload.model;

public class ResultFormula {

	public static final float GRAPHICS_SCORE_WEIGHT = 0.7f;
	public static final float PHYSICS_SCORE_WEIGHT = 0.2f;
	public static final float GRAPHICS_SCORE_SCALING_CONSTANT = 230f;
	public static final float PHYSICS_SCORE_SCALING_CONSTANT = 315f;
	
	private final Preset preset;
	private final int graphicsScore;
	private final int physicsScore;
	private final int markScore;
	
	public ResultFormula(BenchmarkRunContext context)
	{
	    this.preset = context.getBenchmarkTest().getPreset();
	    
	    // Custom runs are not scored; all three scores stay 0.
	    if (preset == Preset.CUSTOM) {
	        graphicsScore = 0;
	        physicsScore = 0;
	        markScore = 0;
	    } else {
    		// Raising each FPS to at least 1e-5 keeps the reciprocals below finite when a workload
    		// is missing or failed.
    		float gt1Fps = Math.max(1e-5f, context.getAverageFps(WorkloadEnum.L9_GT1_WORKLOAD));
    		float gt2Fps = Math.max(1e-5f, context.getAverageFps(WorkloadEnum.L9_GT2_WORKLOAD));
    		float ptFps = Math.max(1e-5f, context.getAverageFps(WorkloadEnum.L9_PT_WORKLOAD));
    		
    		// Scaled harmonic mean of GT1 and GT2: 40 and 60 FPS give 2/(1/40+1/60)=48, times 230
    		// is 11040.
    		graphicsScore = Math.round(GRAPHICS_SCORE_SCALING_CONSTANT * (2f / ((1f / gt1Fps) + (1f / gt2Fps))));
    		
    		// Linear in FPS: 10 FPS gives 3150.
    		physicsScore = Math.round(PHYSICS_SCORE_SCALING_CONSTANT * ptFps);
    		
    		// Weighted harmonic mean of the rounded scores: 11040 and 3150 give
    		// 0.9/(0.7/11040+0.2/3150), about 7092.
    		markScore = Math.round((GRAPHICS_SCORE_WEIGHT + PHYSICS_SCORE_WEIGHT) / (GRAPHICS_SCORE_WEIGHT / graphicsScore + PHYSICS_SCORE_WEIGHT / physicsScore));
	    }
	}
	
    public int getGraphicsScore() {
		return graphicsScore;
	}
	
	public int getPhysicsScore() {
		return physicsScore;
	}
	
	public int getOverallScore() {
		return markScore;
	}
	
	/**
	 * For example, the extreme preset gives IceStormGraphicsScoreX and performance gives
	 * IceStormGraphicsScore.
	 */
	public String getGraphicsScoreId()
	{
	    return "IceStormGraphicsScore" + preset.getScoreId();
	}
	
    public String getPhysicsScoreId()
    {
        return "IceStormPhysicsScore" + preset.getScoreId();
    }
    
    public String getOverallScoreId()
    {
        return "IceStormOverallScore" + preset.getScoreId();
    }
}
