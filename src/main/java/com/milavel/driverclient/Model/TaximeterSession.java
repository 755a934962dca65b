package com.milavel.driverclient.Model;

import android.location.Location;

import com.milavel.driverclient.NewApi.Model.NewOrderState;
import com.milavel.driverclient.Services.StateService;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored, so a stored session with extra fields still loads.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TaximeterSession {

	public Tariff tariff;

	////СОДЕРЖИМОЕ СЧЕТЧИКА

	//Проезжено
	public Double distance;
    public Double distanceInHour;
    public Double deltaDistanse;

    //Время поездки с момента включения счетчика, без времени простоя
    public Double elapsedTime;

    //Время простоя
    public Long downtime;

	//Время ожидания клиента
	public Long waitTime;

	//Момент начала ожидания клиента
	public int clientStartWaitTime;

	//Время когда тольок gps трастед
	public Long timeWithGps;

	//Время когда gps не трастед
	public Long timeWithoutGps;

	//Стоимость поездки
	public Double price = 0.0;

	//Наличие багажа
    public Boolean haveBaggage = false;
    public int timeBound = 0;

    public Boolean clientCameOut = true;

	//Состояние счетчика
	public TaximeterStatus status;

	private StateService service;
    private Thread thread;
    @JsonIgnore
	private volatile Boolean running;

	@JsonIgnore
	public Location lastLocation;

	public List<CarLocation> track;

	/**
	 * Used for JSON restore. It starts no counting thread, so initWithApp must be called before
	 * any counters advance.
	 */
	public TaximeterSession() {}


	/**
	 * Starts with zeroed counters in CLIENT_WAITING with the meter off, and launches the counting
	 * thread at once.
	 */
	public TaximeterSession(StateService _service, Order order) {

		Tariff _tariff = order.tariff;


		int time_arrival = order.arrivalTime;

		tariff = _tariff;

		distance = (double)0;
		this.distanceInHour = (double)0;
		this.deltaDistanse = (double)0;

		elapsedTime = (double)0;

		downtime = (long)0;

		waitTime = (long)0;

		// By default the client wait is counted from the moment the session is created.
		clientStartWaitTime = _service.getTime_now();

		// With an arrival time, waiting starts that many units earlier, using the current order's
		// tariff waitTime. Example: arrival 1000, waitTime 300 gives 700.
		if(time_arrival > 0) {
			clientStartWaitTime = time_arrival - _service.getAppState().currentOrder.tariff.waitTime;
		}

		timeWithGps = (long)0;
		timeWithoutGps= (long)0;

		price = (double)0;

		taximeterEnabled = false;

		started = false;

		status = TaximeterStatus.CLIENT_WAITING;

		track = new ArrayList<>();

		initWithApp(_service);

	}

    /**
     * Does nothing while any counter is null, for instance on a restored session whose fields were
     * not filled. Time counters are kept in milliseconds and passed in whole seconds. Integer
     * division truncates, so 1999 ms becomes 1 s.
     */
    public void calculatePrice() {

        if(distance != null && timeWithGps != null && timeWithoutGps != null && downtime != null)
            {
                tariff.calculate(
                        distance,
                        timeWithGps / 1000,
                        timeWithoutGps / 1000,
                        downtime / 1000,
                        waitTime,
                        distanceBoundary,
                        timeBoundary == null ? null : (timeBoundary / 1000.0),
                        haveBaggage,
                        clientCameOut);
                // tariff.calculate leaves its result in totalPrice, so it must be read after the
                // call.
                price = tariff.totalPrice;
            }
    }

	public int currentTime;

	public Double timeBoundary;
	public Double distanceBoundary;


	public void initWithApp(final StateService _service) {

		service = _service;

		running = true;

		// Ticks about every 500 ms until close() clears running. An interrupt is printed and the
		// loop carries on.
		thread = new Thread(new Runnable() {

            private long prevTime;

            @Override
            public void run() {

                // A zero prevTime skips the first tick, so no interval is counted before a
                // previous timestamp exists.
                prevTime = 0;

                Long actualTime;

                while (running) {

                    actualTime = System.currentTimeMillis();
					// In the same units as clientStartWaitTime, which waitTime needs below.
					currentTime = service.getTime_now();

                    deltaDistanse = 0d;

                    // isStarted reads taximeterEnabled, not the started field. While the meter is
                    // off, no counter moves.
                    if (prevTime != 0 && isStarted()) {

                        long deltaTime = actualTime - prevTime;

                        if (status.equals(TaximeterStatus.TRIP)) {
                            elapsedTime += deltaTime;

                            // Distance gathered by setLocation is added only on a TRIP tick. In
                            // other states it stays pending until a later TRIP tick. It is taken under
                            // the lock setLocation stores it with, so no new segment is lost.
                            synchronized (TaximeterSession.this) {
                                if (lastDistance != null) {
                                    distance += lastDistance;
                                    lastDistance = null;
                                }
                            }
                            if (service.canTrustGPS())
                                timeWithGps += deltaTime;
                            else
                                timeWithoutGps += deltaTime;
                        } else if (status.equals(TaximeterStatus.DOWNTIME)) {
                            downtime += deltaTime;
                        } else if (status.equals(TaximeterStatus.CLIENT_WAITING)) {
                            // Recomputed from the start point on every tick, not accumulated. It
                            // is negative while currentTime is earlier than clientStartWaitTime.
                            waitTime = (long)(currentTime - clientStartWaitTime);
                        }


                            /*
                            Тут надо по типу тарфи раширить проверку дистанции или времени если еще не определена точка где еринулось таксометра
                             */


                        if(tariff.tariffType.equals(TariffType.MINUTE) || tariff.tariffType.equals(TariffType.HOUR)) {
                            // Once set, a boundary is never recomputed here. Minutes become
                            // milliseconds (timeBefore 5 gives 300000) and kilometres become
                            // metres (distanceBefore 2 gives 2000). For time tariffs an unset
                            // timeBefore is Tariff.DEFAULT_VALUE and an unset distanceBefore is
                            // 0.0.
                            if (timeBoundary == null) {
                                if (tariff.timeBefore != Tariff.DEFAULT_VALUE && tariff.distanceBefore != 0.0) {
                                    //Время и расстояние, ищется переход
                                    if (elapsedTime >= tariff.timeBefore * (60) * 1000) {
                                        //Если доехали за положенное время, то точка ровно на этом рубеже
                                        timeBoundary = tariff.timeBefore * (60) * 1000;
                                    } else if (distance >= tariff.distanceBefore * 1000) {
                                        //Если проехали положенное расстояние дальше, то точка перехода в момент этого расстояния
                                        timeBoundary = elapsedTime;
                                    }
                                } else if (tariff.timeBefore != Tariff.DEFAULT_VALUE) {
                                    //Только время
                                    if (elapsedTime >= tariff.timeBefore * (60) * 1000) {
                                        //Если доехали за положенное время, то точка ровно на этом рубеже
                                        timeBoundary = tariff.timeBefore * (60) * 1000;
                                    }
                                } else if (tariff.distanceBefore != 0.0) {
                                    //Только расстояние
                                    if (distance >= tariff.distanceBefore * 1000) {
                                        //Если проехали положенное расстояние дальше, то точка перехода в момент этого расстояния
                                        timeBoundary = elapsedTime;
                                    }
                                }
                            }
                        } else if(tariff.tariffType.equals(TariffType.KILOMETER)) {
                            // For kilometre tariffs the sentinels are swapped: distanceBefore is
                            // compared with Tariff.DEFAULT_VALUE and timeBefore with 0.0.
                            if(distanceBoundary == null) {

                                if (tariff.timeBefore != 0.0 && tariff.distanceBefore != Tariff.DEFAULT_VALUE) {
                                    //Время и расстояние, ищется переход
                                    if (distance >= tariff.distanceBefore * 1000) {
                                        //Если проехали положенное расстояние, то точка ровно на этом рубеже
                                        distanceBoundary = tariff.distanceBefore * 1000;
                                    } else if (elapsedTime >= tariff.timeBefore * (60) * 1000) {
                                        //Если доехали за положенное время дальше, то точка перехода в момент этого расстояния
                                        distanceBoundary = distance;
                                    }
                                } else if (tariff.distanceBefore != Tariff.DEFAULT_VALUE) {
                                    //Только расстояние
                                    if (distance >= tariff.distanceBefore * 1000) {
                                        //Если проехали положенное расстояние, то точка ровно на этом рубеже
                                        distanceBoundary = tariff.distanceBefore * 1000;
                                    }
                                } else if (tariff.timeBefore != 0.0) {
                                    //Только время
                                    if (elapsedTime >= tariff.timeBefore * (60) * 1000) {
                                        //Если доехали за положенное время, то точка перехода на текущем расстоянии
                                        distanceBoundary = distance;
                                    }
                                }
                            }
                        }
                    }

                    prevTime = actualTime;

                    // The price is refreshed on every tick, even when the meter is off.
                    calculatePrice();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
		// The thread is not a daemon, so it keeps running until close() is called.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public Boolean taximeterEnabled;

	public Boolean started;


	/**
	 * Holds only the latest segment. A newer point overwrites a value the loop has not yet
	 * consumed.
	 */
	private Double lastDistance = null;

	/**
	 * The first fix after creation or restore only seeds lastLocation. A track point is added when
	 * the track is empty or the fix is more than 50 m from the last track point.
	 */
	public void setLocation(Location location) {

		if(lastLocation != null) {

			Location _lastTrackLocation = null;

			if(track.size() != 0) {

				CarLocation l = track.get(track.size() - 1);

				_lastTrackLocation = new Location("");
				// Track points store coordinates as microdegrees. For example, 55.75 is stored as
				// 55750000.
				_lastTrackLocation.setLatitude(l.getLat() / 1E6);
				_lastTrackLocation.setLongitude(l.getLon() / 1E6);

			}

			// The point is compared with the last track point, not with lastLocation, so small
			// moves add up until they pass 50 m.
			if(_lastTrackLocation == null || location.distanceTo(_lastTrackLocation) > 50) {

					//Значит шли по дорогам
					if(_lastTrackLocation != null) {
						double lat = location.getLatitude();
						double lon = location.getLongitude();

						double lat1 = lat * Math.PI / 180;
						double long1 = lon * Math.PI / 180;
						double lat2 = _lastTrackLocation.getLatitude() * Math.PI / 180;
						double long2 = _lastTrackLocation.getLongitude() * Math.PI / 180;

						double cl1 = Math.cos(lat1);
						double cl2 = Math.cos(lat2);
						double sl1 = Math.sin(lat1);
						double sl2 = Math.sin(lat2);
						double delta = long2 - long1;
						double cdelta = Math.cos(delta);
						double sdelta = Math.sin(delta);
						// Great-circle angle between the two points from atan2, which stays stable
						// for short distances.
						double y = Math.sqrt(
								(cl2 * sdelta) * (cl2 * sdelta) +
										(cl1 * sl2 - sl1 * cl2 * cdelta) * (cl1 * sl2 - sl1 * cl2 * cdelta)
						);
						double x = sl1 * sl2 + cl1 * cl2 * cdelta;
						double ad = Math.atan2(y, x);

						// Multiplied by an Earth radius in metres, so lastDistance is in metres,
						// like distance.
						synchronized (this) {
							lastDistance = ad * 6372795d;
						}
					}

					long currentTime = service.getTime_now();
					NewOrderState st = NewOrderState.getOrderStatus(service.getAppState().currentStatus);
					boolean downtime = status == TaximeterStatus.DOWNTIME;

					CarLocation loc = new CarLocation((long)(location.getLatitude() * 1E6), (long)(location.getLongitude() * 1E6), currentTime, st,downtime);
					track.add(loc);
				}
			}

		lastLocation = location;

	}

	public boolean isStarted() {
		return taximeterEnabled;
	}

	/**
	 * Включить счетчик
	 */
	public void start() {
		taximeterEnabled = true;
	}


	/**
	 * Выключить счетчик
	 */
	public void stop() {
		taximeterEnabled = false;
	}


	/**
	 * Начать поездку
	 */
	public void startTrip() {
		status = TaximeterStatus.TRIP;
	}

	/**
	 * Начать простой
	 */
	public void startDowntime() {
		status = TaximeterStatus.DOWNTIME;
	}

	/**
	 * Остановить простой
	 */
	public void stopDowntime() {
		status = TaximeterStatus.TRIP;
	}

	/**
	 * The loop stops after its current sleep, within about 500 ms.
	 */
	public void close() {
		running = false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	public List<CarLocation> getTrack() {
		return track;
	}

}
