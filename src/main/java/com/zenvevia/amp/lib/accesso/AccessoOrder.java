package com.zenvevia.amp.lib.accesso;

import java.util.Date;

/**
 * A past order as the order search lists it: its date and its order id.
 */
public class AccessoOrder
{
	private Date orderDate;
	private String orderId;

	public AccessoOrder(Date orderDate, String orderId)
	{
		this.orderDate = orderDate;
		this.orderId = orderId;
	}

}
