/*
 * Tariff settings plus the working breakdown of one fare. `Order` fills the settings from the
 * server's generic values. `calculate` resets every result field and then prices the trip in
 * several parts: a base price by type, an extra distance or time charge past a boundary, and wait,
 * pause and baggage extras. It stores each part and their sum. `basePrice` gives the type's
 * starting cost alone.
 */
package com.milavel.driverclient.Model;

public class Tariff
{
	public double fullCost = 0;
	public double costBefore = 0;
	/**
	 * `distanceBefore` and `timeBefore` start at -1 until tariff data assigns them. `calculate`
	 * takes its boundaries as arguments instead of reading these fields.
	 */
	public static long DEFAULT_VALUE = -1;
	public double distanceBefore = DEFAULT_VALUE;
	public double costAfter = 0;
	public double costLanding = 0;
	public double costMinute = 0;
	public double costHour = 0;
    
	public int pauseTime;			//in seconds
	public double pauseCost;
	
	/**
	 * Free waiting allowance in minutes; `calculate` compares it against the wait already
	 * converted to minutes.
	 */
	public int waitTime;
	public double waitCost;
	
	public double baggageCost = 0;
    
	public double timeBefore = DEFAULT_VALUE;
	
	
	public TariffType tariffType;
	
	
	
	public double addedDistance;
	public long addedTime;
	public long addedTimeInHours;
	public long addedTimeInHalfHours;
	public long addedPauseTime;
	public long addedWaitTime;

	
	public long totalTime;
	public long totalPauseTime;
	public long totalWaitTime;
	
	public long basicTime;
	public double totalDistance;
	public long basicDistance;
	public long basicPauseTime;
	public long basicWaitTime;
	
	
	public double totalPrice;
	public double basicPrice;
	public double distancePrice;
	public double timePrice;
	public double waitPrice; 
	public double pausePrice;
	public double baggagePrice;
	public double tariffPrice;
	
	
	
	
	
	
	public void calculate(double distance, long time, long waitingOrderTime, long pauseTime, long waitTime,
                          Double distanceBoundary, Double timeBoundary, Boolean haveBaggage, Boolean clientCameOut)
	{
		// Every result field is zeroed first, so repeated calls never accumulate earlier results.
		basicDistance = 0;
		addedDistance = 0;
		totalDistance = 0;
		basicTime = 0;
		addedTime = 0;
		addedTimeInHalfHours = 0;
		addedTimeInHours = 0;
		totalTime = 0;
		basicPauseTime = 0;
		addedPauseTime = 0;
		totalPauseTime = 0;
		basicWaitTime = 0;
		addedWaitTime = 0;
		totalWaitTime = 0;
		totalPrice = 0;
        basicPrice = 0;
        distancePrice = 0;
        timePrice = 0;
        waitPrice = 0;
        pausePrice = 0;
        baggagePrice = 0;
        tariffPrice = 0;
        
        
        
        boolean tempEntered = time > 0;
        
        //calculation for average speed
        double speed = tempEntered ? distance / time : 0;
        
        //calculate time
        time += waitingOrderTime;
        
        //calculate distance
        distance += 0.0;

        //calculate distance in kilometers
        totalDistance = distance/1000;
		
        //calculate full time
        totalTime = (long)Math.ceil(time / 60.0);
        
        
        // The type must be set; a null `tariffType` fails here. NONE and MIXED match no branch and
        // keep a zero trip price.
        if(tariffType.equals(TariffType.FIXED))
        {
        	basicPrice = this.fullCost;
        }
        else if(tariffType.equals(TariffType.KILOMETER))
        {
        	basicPrice = this.costBefore;
        	
        	// The distance boundary is in the same units as `distance`, and any started thousand
        	// is billed whole. For example, 5300 with a boundary of 3000 leaves 2300, which bills
        	// 3 units at `costAfter`.
        	if(distance != 0 && distanceBoundary != null)
        	{
        		double balance = distance-distanceBoundary;
        	
        		if(balance > 0)
            	{
        			basicDistance = (long)Math.ceil(distanceBoundary/1000);
        			addedDistance = Math.ceil(balance/1000);
        			
        			distancePrice = addedDistance*this.costAfter;
        		}
            	else
            	{
            		// Within the boundary, the distance in thousands is truncated, not rounded up,
            		// so 2900 gives 2.
            		basicDistance = (long) totalDistance;
            	}
            }
        }
        else if(tariffType.equals(TariffType.MINUTE))
        {
        	basicPrice = costLanding;
        	
        	// `time` now includes `waitingOrderTime`, and the boundary is in seconds. For example,
        	// 900 s against 600 s leaves 300 s, billed as 5 minutes at `costMinute`.
        	if (time != 0 && timeBoundary != null) {
        		
        		double balance = time-timeBoundary;
        		
        		if(balance > 0)
            	{
        			basicTime = (long)Math.ceil(timeBoundary/60);
        			addedTime = (long)Math.ceil(balance/60);
        			
        			timePrice = addedTime*costMinute;
        		}
        		else
        		{
                	basicTime = totalTime;
        		}
        	}
        }
        else if(tariffType.equals(TariffType.HOUR))
        {
        	basicPrice = costLanding;
        	
        	if (time != 0 && timeBoundary != null) {
        		
        		double balance = time-timeBoundary;
        		
        		if(balance > 0)
        		{
        			basicTime = (long)Math.ceil(timeBoundary/60);
        			addedTime = (long)Math.ceil(balance/60);
        			addedTimeInHours = (long)Math.ceil((balance/60)/60);
        			// Excess time is billed in started half hours at half the hourly cost. For
        			// example, a 2000 s excess is about 33.3 minutes, which is 2 half hours and
        			// costs one `costHour`.
        			addedTimeInHalfHours = (long)Math.ceil((balance/60 / 30));
        			
        			timePrice = addedTimeInHalfHours*(costHour/2);
        		}
        		else
        		{
	            	basicTime = totalTime;
        		}
        	}
        }

        // Negative waits count as zero, and wait seconds round up to minutes. For example, 430 s
        // gives 8 minutes; with 5 free minutes, 3 are billed at `waitCost`.
        totalWaitTime = (long)Math.ceil((waitTime < 0 ? 0 : waitTime) / 60.0);
        
        if(totalWaitTime > this.waitTime)
        {
        	basicWaitTime = this.waitTime;
        	
        	addedWaitTime = (long)Math.ceil(totalWaitTime - this.waitTime);
        	
        	waitPrice = addedWaitTime*waitCost;
        }
        else
        {
        	basicWaitTime = totalWaitTime;
        }
        
        totalPauseTime = (long)Math.ceil(pauseTime/60.0);
        
        // The free pause allowance is stored in seconds and converted the same way, so a 150 s
        // allowance gives 3 free minutes.
        long pauseTimeInMinutes = (long)Math.ceil(this.pauseTime/60.0);
        
        if(totalPauseTime > pauseTimeInMinutes)
        {
        	basicPauseTime = pauseTimeInMinutes;
        	
        	addedPauseTime = (long)Math.ceil(totalPauseTime - pauseTimeInMinutes);
        	
        	pausePrice = addedPauseTime*pauseCost;
        }
        else
        {
        	basicPauseTime = totalPauseTime;
        }
        
        baggagePrice = haveBaggage ? baggageCost : 0;
        
        tariffPrice = basicPrice + distancePrice + timePrice;
        
        //If the client did not come out, the trip itself costs nothing
        if(!clientCameOut)
        {
        	totalPrice = tariffPrice = distancePrice = timePrice = basicPrice = 0;
        }
        
        //calculate total price
        totalPrice = basicPrice + distancePrice + timePrice + waitPrice + pausePrice + baggagePrice;
	}

    /**
     * The starting cost for the type: `fullCost`, `costBefore`, or `costLanding` for MINUTE and
     * HOUR. NONE and MIXED give 0.
     */
    public double basePrice() {
        return tariffType.equals(TariffType.FIXED) ?
            this.fullCost :
            (tariffType.equals(TariffType.KILOMETER) ?
                this.costBefore :
                (tariffType.equals(TariffType.MINUTE) ?
                    this.costLanding :
                    (tariffType.equals(TariffType.HOUR) ?
                        this.costLanding :
                        0
                    )
                )
            );
    }

	@Override
	public String toString() {
		return tariffType.toString();
	}
}
