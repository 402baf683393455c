package example;

import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.aop.aspectj.HystrixCommandAspect;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/** The example's user code: a plain service whose method runs as a javanica Hystrix command. */
public class OrderService {

	/** The service behind javanica's aspect, so each call creates and runs a GenericCommand. */
	public static OrderService behindHystrix() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new OrderService());
		factory.setProxyTargetClass(true);
		factory.addAspect(new HystrixCommandAspect());
		return factory.getProxy();
	}

	@HystrixCommand(fallbackMethod = "orderFromCache")
	public String order(String id) {
		if (id.startsWith("fail")) {
			throw new IllegalStateException("order backend down");
		}
		return "order " + id;
	}

	public String orderFromCache(String id) {
		return "cached order " + id;
	}
}
