/*
 * Adds extra type conversions to Spring MVC's conversion service, mainly strings and longs into
 * money, date, date-time, boolean and decimal types. addFormatters lists the source and target
 * pairs. For each pair, addConverter asks BaseConverter for an implementation, registers it if one
 * exists, and logs whether it was found.
 */
package com.evdaro.framework.web.config;

import com.evdaro.common.converter.BaseConverter;
import com.evdaro.common.converter.Converter;
import com.evdaro.framework.core.common.pojo.Money;
import com.evdaro.framework.core.common.pojo.Scale6Decimal;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.FormatterRegistry;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public class ConverterWebConfiguration extends WebMvcConfigurerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ConverterWebConfiguration.class);

    @Override
    public void addFormatters(@Nonnull FormatterRegistry registry) {
        // Converters can only be added here through FormattingConversionService; any other
        // registry returns at once and leaves the service unchanged.
        if (!(registry instanceof FormattingConversionService)) {
            return;
        }

        FormattingConversionService conversionService = (FormattingConversionService) registry;
        // 扩展springMVC的默认类型转换
        addConverter(conversionService, String.class, Money.class);
        addConverter(conversionService, Long.class, LocalDateTime.class);
        addConverter(conversionService, Long.class, LocalDate.class);
        addConverter(conversionService, Long.class, Date.class);
        // java.sql.Date and java.util.Date are distinct target types, so each needs its own
        // registration. The primitive boolean.class below is likewise registered apart from
        // Boolean.
        addConverter(conversionService, Long.class, java.util.Date.class);

        addConverter(conversionService, String.class, LocalDateTime.class);
        addConverter(conversionService, String.class, LocalDate.class);
        addConverter(conversionService, String.class, Timestamp.class);
        addConverter(conversionService, String.class, Date.class);
        addConverter(conversionService, String.class, java.util.Date.class);
        addConverter(conversionService, String.class, Boolean.class);
        addConverter(conversionService, String.class, boolean.class);

        // 字符串转换为高精度浮点数
        addConverter(conversionService, String.class, Scale6Decimal.class);
    }

    private <S, T> void addConverter(FormattingConversionService conversionService, Class<S> sourceType, Class<T> targetType) {
        Converter<S, T> converter = BaseConverter.converter(sourceType, targetType);
        // A null from BaseConverter means no conversion exists for the pair. The pair is then
        // skipped, logged at info level, and registration goes on with the next pair.
        if (converter != null) {
            logger.info("conversionService addConverter add success sourceType:{}, targetType:{}", sourceType, targetType);
            // The method reference adapts the library converter to Spring's converter callback for
            // exactly this source and target pair.
            conversionService.addConverter(sourceType,
                    targetType, converter::convert);
        } else {
            logger.info("conversionService addConverter add failed sourceType:{}, targetType:{}", sourceType, targetType);
        }
    }
}
