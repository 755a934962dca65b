/*
 * Tariff kinds, each with a numeric code used by the server data and a display name that
 * `toString` returns.
 */
package com.milavel.driverclient.Model;

public enum TariffType
{
	NONE(0, "Без тарифа"),
    FIXED(1, "Фиксированный"),
    KILOMETER(2, "Километражный"),
	MINUTE(3, "Поминутный"),
    HOUR(4, "Почасовой"),
    MIXED(5, "Комбинированный");
	
	private final int id;
    private final String name;
	
    private TariffType(int id, String name)
    {
        this.id = id;
        this.name = name;
    }
    
    public int getValue(){
    	return this.id;
    };

    public String toString() {
        return name;
    }
	
    /**
     * Linear search over the codes. A code with no matching constant throws
     * `IllegalArgumentException` instead of returning null or NONE.
     */
    public static TariffType getEnum(int id)
	{
		for (TariffType status : TariffType.values())
		{
			if (id == status.id)
			{
				return status;
			}
		}
		throw new IllegalArgumentException();
	}
}
