package com.ralvovia.fixpro.configuration;

import com.ralvovia.fixpro.model.Transaction;

import org.reactivestreams.Publisher;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Feeds the transaction stream from a JMS topic of the embedded broker. OrderGateway sends every
 * transaction it records to TRANSACTIONS.
 */
@Component
public class JmsConfiguration {
    public static final String TRANSACTIONS = "fixpro.transactions";

    private final Sinks.Many<Message<Transaction>> streamTrans = Sinks.many().multicast().directBestEffort();

    @JmsListener(destination = TRANSACTIONS)
    public void onTransaction(Message<Transaction> message) {
        streamTrans.tryEmitNext(message);
    }

    public Publisher<Message<Transaction>> getStreamTransSource() {
        return streamTrans.asFlux();
    }
}
