/*
 * A controller whose /items/{id} mapping returns "item"; run as a Callable, call throws and
 * catches an IllegalStateException and returns handle's text, "handled no such item".
 */
package example;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;

/** A Spring controller, run by the example's /run?class=example.ItemController. */
@Controller
@RequestMapping("/items")
public class ItemController implements Callable<String> {
	@RequestMapping("/{id}")
	public String item() {
		return "item";
	}

	public String call() {
		try {
			throw new IllegalStateException("no such item");
		} catch (IllegalStateException e) {
			return handle(e);
		}
	}

	@ExceptionHandler
	public String handle(Exception e) {
		return "handled " + e.getMessage();
	}
}
