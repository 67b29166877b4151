-- Each statement ends with ';' and may span several lines.
select name
from person
where id = 2;
update person set name = 'Bea' where id = 2;
