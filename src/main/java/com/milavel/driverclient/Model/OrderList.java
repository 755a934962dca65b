/*
 * Ordered collection of orders, kept sorted by the shared rank comparator after each `update`.
 * Incoming order snapshots either refresh an existing entry found by id, remove it when cancelled,
 * or are added only if they are new or just viewed.
 */
package com.milavel.driverclient.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class OrderList {
	private ArrayList<Order> orders = new ArrayList<Order>();
	private static Comparator<Order> orderComparator = new Order.OrderRankComparator();

	public Order get(int id) {
		Order order;
		for (Iterator<Order> iterator = orders.iterator(); iterator.hasNext(); ) {
			order = iterator.next();

			if (order.id == id) {
				return order;
			}
		}

		return null;
	}

	public void update(Order order) {

		// Lookup is a linear scan by id; the first match is updated in place, so references held
		// elsewhere see the changes.
		Order ord = this.get(order.id);
		if (ord != null) {
			
			if (order.orderStatus.equals(OrderStatus.ORDER_CANCELLED)) {
				orders.remove(ord);
			}else {
				ord.orderStatus = order.orderStatus;
					ord.endTime = order.endTime;

				ord.addressFrom = order.addressFrom;
				ord.addressTo = order.addressTo;
				ord.name = order.name;
				ord.comment = order.comment;
				// A zero `takeTime` or `time` means "not supplied" and keeps the stored value; for
				// example, `time` 0 leaves an earlier 120 intact.
				if(order.takeTime!=0){
					ord.takeTime = order.takeTime;
				}
				if(order.time!=0){
					ord.time = order.time;
				}
				ord.phone = order.phone;
				ord.x = order.x;
				ord.y = order.y;
				ord.z = order.z;
			}
		} else {
			// Unknown orders in any other status, including cancelled ones, are ignored rather
			// than added.
			if (order.orderStatus.equals(OrderStatus.ORDER_RECEIVED) || order.orderStatus.equals(OrderStatus.ORDER_VIEW)){
				orders.add(order);
			}
		}

        sort();
	}

    private void sort() {
        Collections.sort(orders, orderComparator);
    }

	public void clear() {
		orders.clear();
	}

    public void clearExceptVip() {
        for(Iterator<Order> iter = orders.iterator(); iter.hasNext();) {
            Order ord = iter.next();
            if(!ord.isVip())
                iter.remove();
        }
    }

	public int size() {
		return this.orders.size();
	}
	

    /**
     * Returns the internal list itself, so callers see later updates and can change its contents.
     */
    public ArrayList<Order> getList() {
		return orders;
	}
}
